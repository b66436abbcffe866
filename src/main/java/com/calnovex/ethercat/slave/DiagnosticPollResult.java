/*
 * Three-way result of a diagnostic poll, converted from a native integer code by fromNative.
 */
package com.calnovex.ethercat.slave;

/**
 * 诊断轮询结果
 */
public enum DiagnosticPollResult {
    /** 读取到新消息 */
    HasNew(1),
    /** 无新消息 */
    None(0),
    /** 读取失败 */
    Failed(-1);
    
    private final int value;
    
    DiagnosticPollResult(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * 从 Native 层返回值转换
     */
    public static DiagnosticPollResult fromNative(int nativeValue) {
        // 1 and 0 map to HasNew and None, and every other code, negative or not, maps to Failed,
        // so fromNative(getValue()) returns the same constant.
        switch (nativeValue) {
            case 1: return HasNew;
            case 0: return None;
            default: return Failed;
        }
    }
}
