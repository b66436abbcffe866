package com.calnovex.ethercat.master;

import com.calnovex.ethercat.logging.LogManager;
import com.sun.jna.Pointer;

/**
 * Runtime-driver version query and compatibility check.
 *
 * <p>Compatibility contract: the driver major.minor on the Master machine must match the Core.dll version
 * (major.minor must match, patch free).
 *
 * <p>{@link CompatibilityResult} carries a tri-state {@link CompatibilityStatus} (MATCHED / MISMATCHED / UNVERIFIED);
 * {@link CompatibilityResult#Compatible} is {@code true} ONLY for MATCHED; UNVERIFIED (values not completely readable)
 * is reported explicitly, never silently conflated with MATCHED.
 */
final class DriverVersionHelper {

    /**
     * Static-only helper; not instantiable.
     */
    private DriverVersionHelper() {}

    public enum CompatibilityStatus {
        /** Driver major.minor == DLL major.minor. */
        MATCHED,
        /** Driver version != DLL version (read successfully but mismatched). */
        MISMATCHED,
        /** A comparison value could not be read (IOCTL failure / CalnovexRT.sys missing / DLL version unreadable / exception). */
        UNVERIFIED
    }

    /** Runtime-driver version info snapshot. */
    public static final class DriverVersionInfo {
        public int Major, Minor, Build;
        public String BuildDate = "";
        public String DriverName = "";
        public boolean Available;        // true if CalnovexRT.sys is loaded and IOCTL succeeded
        public String ErrorMessage = ""; // empty if Available; explains failure reason otherwise

        /** Compact version string like "2.11.0" for display, "N/A" when unavailable. */
        public String getVersion() {
            // The third component shown is Build, e.g. 2.11.0.
            return Available ? Major + "." + Minor + "." + Build : "N/A";
        }
    }

    /**
     * Query the version info of the runtime driver (CalnovexRT.sys) on the Master machine.
     *
     * <p>Three cases:
     * <ul>
     *   <li>Driver loaded + IOCTL OK  -> {@code Available=true} and all fields populated</li>
     *   <li>Driver not loaded (error 2) or IOCTL failed -> {@code Available=false}, {@code ErrorMessage} names the Win32 error</li>
     *   <li>Native call failed          -> {@code Available=false}, {@code ErrorMessage} includes class name and detail</li>
     * </ul>
     *
     * @return runtime-driver version info snapshot (never null, Available indicates validity)
     */
    public static DriverVersionInfo getDriverVersionInfo() {
        DriverVersionInfo info = new DriverVersionInfo();
        // Catches Throwable, including linkage errors from a missing export, so callers always get
        // a non-null snapshot.
        try {
            Pointer ptr = CalnovexCore.INSTANCE.GetDriverVersion();
            if (ptr == null) {
                info.ErrorMessage = "GetDriverVersion 返回 NULL";
                return info;
            }
            CalnovexCore.DriverVersionInfoNative nat = new CalnovexCore.DriverVersionInfoNative(ptr);
            info.Major = nat.Major;
            info.Minor = nat.Minor;
            info.Build = nat.Build;
            info.BuildDate = nat.getBuildDateString();
            info.DriverName = nat.getDriverNameString();
            // Availability comes from the native flag, not from a non-null pointer. Version fields
            // are copied even when the flag is 0.
            info.Available = nat.Available != 0;
            if (!info.Available) {
                info.ErrorMessage = nat.ErrorCode == 2  // ERROR_FILE_NOT_FOUND
                    ? "驱动 CalnovexRT.sys 未加载 (Win32 error 2)"
                    : "IOCTL 失败 (Win32 error " + nat.ErrorCode + ")";
            }
        } catch (Throwable t) {
            // getMessage() may be null, in which case the text reads "null".
            info.ErrorMessage = t.getClass().getSimpleName() + ": " + t.getMessage();
        }
        return info;
    }

    /**
     * Fire-and-forget: invalidate {@code GetDriverVersion}'s cache so the next query reads the driver again.
     *
     * <p>No-op on failure without throwing.
     */
    public static void invalidateDriverVersionCache() {
        try {
            // Any failure, including a missing export, is swallowed, so this method never throws.
            CalnovexCore.INSTANCE.InvalidateDriverVersionCache();
        } catch (Throwable t) {
            // Fire-and-forget, swallow
        }
    }

    /**
     * Compare the runtime driver (CalnovexRT.sys) version against the Core.dll version.
     */
    public static CompatibilityResult checkCompatibility() {
        try {
            DriverVersionInfo d = getDriverVersionInfo();
            Pointer dllPtr = CalnovexCore.INSTANCE.GetDllVersionInfo();
            // These zeros stay when the native pointer is null. The 0.0.0 check below then turns
            // them into UNVERIFIED, so a DLL that truly reports 0.0.0 is also UNVERIFIED.
            int dllMajor = 0, dllMinor = 0, dllPatch = 0;
            if (dllPtr != null) {
                CalnovexCore.DllVersionInfo dll = new CalnovexCore.DllVersionInfo(dllPtr);
                // Masks to the low 16 bits as unsigned, so a 16-bit field holding -1 reads as
                // 65535 rather than a negative version.
                dllMajor = dll.Major & 0xFFFF;
                dllMinor = dll.Minor & 0xFFFF;
                dllPatch = dll.Patch & 0xFFFF;
            }

            // Driver not loaded / IOCTL failed -> UNVERIFIED, not error (friendly)
            if (!d.Available) {
                // Driver availability is checked before DLL readability, so when both fail the
                // driver's error is the one reported.
                return new CompatibilityResult(CompatibilityStatus.UNVERIFIED, "未能校验: 驱动版本不可用 (" + d.ErrorMessage + ")");
            }

            // GetDllVersionInfo unavailable -> UNVERIFIED (never silently treated as matched)
            if (dllMajor == 0 && dllMinor == 0 && dllPatch == 0) {
                return new CompatibilityResult(CompatibilityStatus.UNVERIFIED,
                    "未能校验: Core.dll 版本不可读. 驱动 = " + d.getVersion());
            }

            // Major/Minor exact match, Patch not enforced
            boolean match = (dllMajor == d.Major && dllMinor == d.Minor);
            // Only major and minor are compared. DLL 2.11.7 against driver 2.11.0 is MATCHED, and
            // 2.12.x against driver 2.11.x is MISMATCHED.
            String msg = match
                ? "匹配 OK — Core.dll " + dllMajor + "." + dllMinor + "." + dllPatch
                  + " ↔ 驱动 " + d.getVersion() + " (" + d.DriverName + ")"
                : "★ 版本不匹配 ★ — Core.dll " + dllMajor + "." + dllMinor + "." + dllPatch
                  + " 与 驱动 " + d.getVersion() + " (" + d.DriverName + ") 主/次版本不一致, "
                  + "建议升级驱动至 v" + dllMajor + "." + dllMinor + ".x";

            return new CompatibilityResult(match ? CompatibilityStatus.MATCHED : CompatibilityStatus.MISMATCHED, msg);
        } catch (Throwable t) {
            // Any failure during the check becomes UNVERIFIED rather than propagating.
            return new CompatibilityResult(CompatibilityStatus.UNVERIFIED,
                "未能校验: 版本检查异常 " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** Version compatibility check result. {@code Compatible == true} means MATCHED by definition. */
    public static final class CompatibilityResult {
        /** Tri-state outcome of the check (null is stored as UNVERIFIED). */
        public final CompatibilityStatus status;
        /** True only for MATCHED. */
        public final boolean Compatible;
        /** Diagnosis message that can be written to log. */
        public final String Message;

        public CompatibilityResult(CompatibilityStatus status, String message) {
            // A null status is normalized first, so Compatible is always derived from the stored
            // status.
            this.status = status == null ? CompatibilityStatus.UNVERIFIED : status;
            this.Message = message == null ? "" : message;
            this.Compatible = (this.status == CompatibilityStatus.MATCHED);
        }

        /** Boolean form: true maps to MATCHED, false to MISMATCHED. */
        public CompatibilityResult(boolean compatible, String outcome) {
            // The boolean form can never produce UNVERIFIED.
            this(compatible ? CompatibilityStatus.MATCHED : CompatibilityStatus.MISMATCHED, outcome);
        }

        /** True only for MATCHED. */
        public boolean isCompatible() { return Compatible; }

        /** true when values were read completely (MATCHED or MISMATCHED), false when any value failed to be read (UNVERIFIED). */
        public boolean isVerified() { return status != CompatibilityStatus.UNVERIFIED; }

        /** true when values weren't completely readable (UNVERIFIED). */
        public boolean isUnverified() { return status == CompatibilityStatus.UNVERIFIED; }
    }

    /** Perform the compatibility check and write the result to the log center, falling back to stderr. */
    public static void logCompatibility() {
        CompatibilityResult r = checkCompatibility();
        try {
            // Both MISMATCHED and UNVERIFIED are logged as WARNING; only MATCHED is logged as
            // MESSAGE.
            LogManager.getInstance().addLog(r.Compatible
                ? LogManager.LogCategory.MESSAGE
                : LogManager.LogCategory.WARNING,
                "[DriverVersion] " + r.status + " — " + r.Message);
        } catch (Throwable t) {
            // Used only when the log center itself throws.
            System.err.println("[DriverVersion] " + r.status + " — " + r.Message);
        }
    }
}
