/*
 * Reads the native driver version through CalnovexCore into a plain Java object, compares it with
 * the core library's version, and logs the outcome. get copies the native struct into
 * DriverVersionInfo. checkCompatibility builds a CompatibilityResult from get and the library
 * version. logCompatibility writes that result to LogManager. get and checkCompatibility catch
 * Throwable, so failures come back as result values, and unknown versions count as compatible.
 */
package com.calnovex.ethercat.utils;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;

/**
 * 驱动版本查询助手
 *
 * <p>查询 CalnovexRT.sys 驱动版本, 并与 Core.dll 版本做兼容性比对.</p>
 */
public final class DriverVersionHelper {

    private DriverVersionHelper() {}

    /**
     * 驱动版本信息 (Java 侧 POJO, 隔离底层 native 结构)
     */
    public static final class DriverVersionInfo {
        public int Major;
        public int Minor;
        public int Build;
        public String BuildDate = "";
        public String DriverName = "";
        public boolean Available;
        public String ErrorMessage = "";

        public String getVersion() {
            return Available ? (Major + "." + Minor + "." + Build) : "N/A";
        }
    }

    /**
     * 同步查询驱动版本.
     * @return DriverVersionInfo; Available=false 时 ErrorMessage 给出错原因
     */
    public static DriverVersionInfo get() {
        // Fields start at their defaults (Available false, empty strings), so each early return or
        // catch leaves a result that reads as unavailable.
        DriverVersionInfo out = new DriverVersionInfo();
        try {
            Pointer p = CalnovexCore.INSTANCE.GetDriverVersion();
            if (p == null) {
                out.ErrorMessage = "GetDriverVersion 返回 NULL";
                return out;
            }
            CalnovexCore.DriverVersionInfoNative nv = new CalnovexCore.DriverVersionInfoNative(p);
            out.Major = nv.Major;
            out.Minor = nv.Minor;
            out.Build = nv.Build;
            out.BuildDate = nv.getBuildDateString();
            out.DriverName = nv.getDriverNameString();
            // The native flag is an integer, and any nonzero value counts as available.
            out.Available = (nv.Available != 0);
            if (!out.Available) {
                out.ErrorMessage = (nv.ErrorCode == 2)
                        ? "驱动 CalnovexRT.sys 未加载 (Win32 error 2)"
                        : "IOCTL 失败 (Win32 error " + nv.ErrorCode + ")";
            }
        } catch (Throwable t) {
            // Catching Throwable also covers link errors from loading the native library, so
            // callers always get an object back.
            out.ErrorMessage = t.getClass().getSimpleName() + ": " + t.getMessage();
        }
        return out;
    }

    /**
     * 失效 DLL 侧的驱动版本缓存, 触发下次重查.
     */
    public static void invalidateCache() {
        // Any failure here is swallowed, so callers need no error handling.
        try { CalnovexCore.INSTANCE.InvalidateDriverVersionCache(); } catch (Throwable ignored) {}
    }

    /**
     * 检查 Core.dll 与 CalnovexRT.sys 版本是否兼容.
     *
     * <p><b>比较规则</b>:</p>
     * <ul>
     *   <li>driver 版本不可用 → Compatible=true (跳过校验)</li>
     *   <li>Core.dll 版本号全 0 → Compatible=true (跳过校验)</li>
     *   <li>主版本 + 次版本号必须一致, Build 号不校验</li>
     *   <li>不一致 → Compatible=false</li>
     * </ul>
     *
     * @return 检查结果; 异常时 Compatible=true (不阻塞启动)
     */
    public static CompatibilityResult checkCompatibility() {
        try {
            DriverVersionInfo drvVer = get();
            Pointer dllPtr = CalnovexCore.INSTANCE.GetDllVersionInfo();

            int cMaj = 0, cMin = 0, cPatch = 0;
            // Without a pointer the three numbers stay 0, and the all-zero check below then skips
            // validation.
            if (dllPtr != null) {
                CalnovexCore.DllVersionInfo dv = new CalnovexCore.DllVersionInfo(dllPtr);
                // Masking keeps only the low 16 bits as a non-negative int before the numbers are
                // compared with the driver's.
                cMaj = dv.Major & 0xFFFF;
                cMin = dv.Minor & 0xFFFF;
                cPatch = dv.Patch & 0xFFFF;
            }

            // The driver is tested before the library, so when both are missing the message
            // carries the driver's error.
            if (!drvVer.Available) {
                return new CompatibilityResult(true,
                        "驱动版本不可用 (跳过校验): " + drvVer.ErrorMessage);
            }
            if (cMaj == 0 && cMin == 0 && cPatch == 0) {
                return new CompatibilityResult(true,
                        "Core.dll 版本不可用 (跳过校验). 驱动 = " + drvVer.getVersion());
            }

            // Patch and Build are ignored, so library 1.4.9 with driver 1.4.2 is compatible, while
            // 1.5.0 with 1.4.2 is not.
            boolean compatible = (cMaj == drvVer.Major && cMin == drvVer.Minor);
            String msg;
            if (compatible) {
                msg = "匹配 OK — Core.dll " + cMaj + "." + cMin + "." + cPatch
                        + " ↔ 驱动 " + drvVer.getVersion() + " (" + drvVer.DriverName + ")";
            } else {
                msg = "★ 版本不匹配 ★ — Core.dll " + cMaj + "." + cMin + "." + cPatch
                        + " 与 驱动 " + drvVer.getVersion() + " (" + drvVer.DriverName
                        + ") 主/次版本不一致, 建议升级驱动至 v" + cMaj + "." + cMin + ".x";
            }
            return new CompatibilityResult(compatible, msg);
        } catch (Throwable t) {
            // Any failure counts as compatible, so this check never stops startup.
            return new CompatibilityResult(true,
                    "版本检查异常 (跳过): " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** 兼容性检查结果 */
    public static final class CompatibilityResult {
        public final boolean Compatible;
        public final String Message;
        public CompatibilityResult(boolean c, String m) { this.Compatible = c; this.Message = m; }
    }

    /**
     * 打印兼容性检查结果到日志.
     * 不匹配时标记为 WARNING; 日志失败时退回 System.err.
     */
    public static void logCompatibility() {
        // The result is computed outside the try, so the fallback print to System.err still has
        // the message.
        CompatibilityResult r = checkCompatibility();
        try {
            LogManager.getInstance().addLog(
                    r.Compatible
                            ? LogManager.LogCategory.MESSAGE
                            : LogManager.LogCategory.WARNING,
                    "[DriverVersion] " + r.Message);
        } catch (Throwable t) {
            // 日志失败不影响主流程
            System.err.println("[DriverVersion] " + r.Message);
        }
    }
}
