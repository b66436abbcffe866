package com.calnovex.ethercat.utils;

import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;

/**
 * DLL 工具类
 * 提供 DLL 状态检查和常用操作
 */
public class DLL {
    
    /**
     * DLL 名称
     */
    public static final String DLL_PATH = "Calnovex.Core";
    
    /**
     * 私有构造函数，防止实例化
     */
    private DLL() {
    }
    
    /**
     * 检查 DLL 是否可用
     * @return true 如果 DLL 已加载并可用
     */
    public static boolean isAvailable() {
        // A missing native library raises UnsatisfiedLinkError, an Error, so it needs its own
        // catch to return false.
        try {
            Pointer pointer = CalnovexCore.INSTANCE.GetDllVersionInfo();
            return pointer != null && pointer != Pointer.NULL;
        } catch (UnsatisfiedLinkError e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 获取 DLL 版本信息
     * @return DllVersionInfo 对象，如果 DLL 不可用则返回 null
     */
    public static CalnovexCore.DllVersionInfo getVersionInfo() {
        // Exception and UnsatisfiedLinkError are caught here; any other Error raised by the
        // native call passes to the caller.
        try {
            Pointer pointer = CalnovexCore.INSTANCE.GetDllVersionInfo();
            if (pointer == null || pointer == Pointer.NULL) {
                return null;
            }
            return new CalnovexCore.DllVersionInfo(pointer);
        } catch (UnsatisfiedLinkError e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 获取版本号字符串（Major.Minor.Patch，Build 非 0 时追加 .Build）
     * @return 版本号字符串
     */
    public static String getVersionNumber() {
        CalnovexCore.DllVersionInfo info = getVersionInfo();
        if (info != null) {
            if (info.Build != 0) {
                return info.Major + "." + info.Minor + "." + info.Patch + "." + info.Build;
            } else {
                return info.Major + "." + info.Minor + "." + info.Patch;
            }
        }
        // Returned whenever the version cannot be read.
        return "0.0.0";
    }
    
    /**
     * 获取构建日期字符串
     * @return 构建日期字符串
     */
    public static String getBuildDate() {
        CalnovexCore.DllVersionInfo info = getVersionInfo();
        if (info != null) {
            return info.getBuildDateString();
        }
        return "Unknown";
    }
    
    /**
     * 释放内存
     * @param pointer 需要释放的内存指针
     */
    public static void freeMemory(Pointer pointer) {
        // Null pointers are skipped, so passing one does nothing.
        if (pointer != null && pointer != Pointer.NULL) {
            CalnovexCore.INSTANCE.FreeMemory(pointer);
        }
    }

    /**
     * [诊断用] 让 DLL 输出从站结构体字段偏移。
     *
     * <p>方法自身吞异常。</p>
     */
    public static void dumpSlaveStructOffsets() {
        try {
            // Only Exception is swallowed; Errors from the native call still propagate.
            CalnovexCore.INSTANCE.DumpSlaveStructOffsets();
        } catch (Exception ignored) {
            // 诊断 API 不影响主逻辑
        }
    }
}
