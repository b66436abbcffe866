/*
 * Lists the kernel driver status codes, with each constant holding its int code; fromCode turns a
 * raw int back into its constant.
 */
package com.calnovex.ethercat.master;

/**
 * CalnovexKernel 驱动状态码。
 */
public enum CalnovexKernelStatus {
    Ok(0),
    NotInstalled(1),
    Stopped(2),
    AccessDenied(3),
    SignatureFail(4),
    Blocked(5),
    DeviceMissing(6),
    Disabled(7),
    UnknownError(99);

    private final int code;

    CalnovexKernelStatus(int code) { this.code = code; }

    public int getCode() { return code; }

    /** 原始 int → 枚举。未知值归为 {@link #UnknownError}。 */
    public static CalnovexKernelStatus fromCode(int code) {
        // Scans values() in declaration order; the codes are distinct, so 5 returns Blocked and 42
        // falls through.
        for (CalnovexKernelStatus s : values()) {
            if (s.code == code) return s;
        }
        return UnknownError;
    }
}
