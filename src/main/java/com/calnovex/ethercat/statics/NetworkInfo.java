/*
 * Wraps the native EtherCAT library (through the CalnovexCore binding) so callers can list network
 * adapters, count and read back slaves on one adapter, and pick out couplers among the scanned
 * slaves. getAvailableNetworks reads a packed native array of fixed-size adapter records and fills
 * in MAC addresses gathered from PowerShell on Windows and from java.net.NetworkInterface.
 * scanSlaves asks the native side to scan and then calls getScannedSlaveInfoList, which reads the
 * slave table the native side keeps from its last scan; the result can be passed to
 * determineCouplerStatus. Failures become NetworkScanException, and negative native codes can be
 * kept on it and turned into ScanOutcome and ScanFailureReason. The static methods share only
 * state held on the native side: the last scan's slave table, the per-adapter quick-scan results
 * and the abort flag.
 */
package com.calnovex.ethercat.statics;

import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * EtherCAT 网卡扫描 / 从站拓扑读取 / 耦合器识别的静态工具.
 * 实例只承载一次网卡扫描得到的单个网卡信息.
 */
public class NetworkInfo {

    /**
     * 网卡或从站扫描失败时抛出的异常.
     *
     * <p>失败来自 native 调用时可携带 native 错误码, 上层用 {@link #getOutcome()}
     * 翻译成 {@link ScanOutcome}.
     */
    public static class NetworkScanException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /** 本异常没有 native 错误码时的哨兵值. */
        public static final int NO_NATIVE_CODE = Integer.MIN_VALUE;

        /** native 错误码; 未设置时为 {@link #NO_NATIVE_CODE}. */
        private final int nativeCode;

        /**
         * Constructors without an int argument store the NO_NATIVE_CODE sentinel, so hasNativeCode
         * is false and getOutcome returns null for them.
         */
        public NetworkScanException(String msg) { super(msg); this.nativeCode = NO_NATIVE_CODE; }
        public NetworkScanException(String msg, Throwable cause) { super(msg, cause); this.nativeCode = NO_NATIVE_CODE; }
        /**
         * Used where a native call returned a negative status, so that getOutcome can later
         * classify it, e.g. code -1202 gives ScanOutcome.OPEN_OCCUPIED.
         */
        public NetworkScanException(String msg, int nativeCode) {
            super(msg);
            this.nativeCode = nativeCode;
        }
        public NetworkScanException(String msg, int nativeCode, Throwable cause) {
            super(msg, cause);
            this.nativeCode = nativeCode;
        }

        public int getNativeCode() { return nativeCode; }

        /** 是否携带 native 错误码. */
        public boolean hasNativeCode() { return nativeCode != NO_NATIVE_CODE; }

        /** 把 native 错误码翻译成 {@link ScanOutcome}; 无 native 码时返回 null. */
        public ScanOutcome getOutcome() {
            return hasNativeCode() ? ScanOutcome.fromNativeCode(nativeCode) : null;
        }
    }

    /**
     * 一次从站扫描的结果码: 非负为成功 (值为从站数), 负数为失败原因.
     */
    public static final class ScanOutcome {
        /**
         * The constants are the interned forms that fromNativeCode returns for known codes. A
         * positive code gets a new instance each time, so compare outcomes with equals rather than
         * ==.
         */
        public static final ScanOutcome SUCCESS = new ScanOutcome(0);
        public static final ScanOutcome OPEN_FAILED = new ScanOutcome(-1);
        public static final ScanOutcome TOPOLOGY_XACT_REFUSED = new ScanOutcome(-2);
        public static final ScanOutcome SCAN_CLOSING = new ScanOutcome(-3);

        /* 网卡打开失败的具体原因码. */
        public static final ScanOutcome OPEN_ACCESS_DENIED = new ScanOutcome(-1201);
        public static final ScanOutcome OPEN_OCCUPIED = new ScanOutcome(-1202);
        public static final ScanOutcome OPEN_NOT_READY = new ScanOutcome(-1203);
        public static final ScanOutcome OPEN_NIC_NOT_FOUND = new ScanOutcome(-1204);
        public static final ScanOutcome OPEN_LINK_DOWN = new ScanOutcome(-1205);
        public static final ScanOutcome OPEN_BAD_MEDIA = new ScanOutcome(-1206);

        private final int nativeCode;

        private ScanOutcome(int nativeCode) { this.nativeCode = nativeCode; }

        /** 把 native 错误码映射成已知常量; 未知码或正数码返回新实例. */
        public static ScanOutcome fromNativeCode(int code) {
            // Known codes map to the shared constants, so fromNativeCode(-1205) == OPEN_LINK_DOWN
            // holds. Positive codes are slave counts: fromNativeCode(5) is a fresh instance whose
            // isSuccess() is true and whose toString() reads "SUCCESS(5 个从站)". Any unlisted
            // negative code also gets a fresh instance.
            if (code == 0) return SUCCESS;
            if (code > 0) return new ScanOutcome(code);
            if (code == -1) return OPEN_FAILED;
            if (code == -2) return TOPOLOGY_XACT_REFUSED;
            if (code == -3) return SCAN_CLOSING;
            if (code == -1201) return OPEN_ACCESS_DENIED;
            if (code == -1202) return OPEN_OCCUPIED;
            if (code == -1203) return OPEN_NOT_READY;
            if (code == -1204) return OPEN_NIC_NOT_FOUND;
            if (code == -1205) return OPEN_LINK_DOWN;
            if (code == -1206) return OPEN_BAD_MEDIA;
            return new ScanOutcome(code);
        }

        /** 原始 native 码. */
        public int getNativeCode() { return nativeCode; }
        /** 非负码即为成功. */
        public boolean isSuccess() { return nativeCode >= 0; }

        /** 不属于任何已知失败码的负数码. */
        public boolean isUnknown() {
            // Success codes are never unknown. The case list below must stay in step with the
            // constants above and with getFailureReason whenever a code is added.
            if (nativeCode >= 0) return false;
            switch (nativeCode) {
                case -1206:
                case -1205:
                case -1204:
                case -1203:
                case -1202:
                case -1201:
                case -3:
                case -2:
                case -1:
                    return false;
                default:
                    return true;
            }
        }

        /** 失败原因分类 (成功则 {@link ScanFailureReason#NONE}). */
        public ScanFailureReason getFailureReason() {
            // -1 (OPEN_FAILED) has no case of its own here, so it falls through to UNKNOWN. For
            // example -4 gives UNKNOWN, -3 gives SCAN_BUSY and 0 or 7 give NONE.
            if (nativeCode >= 0) return ScanFailureReason.NONE;
            switch (nativeCode) {
                case -1201: return ScanFailureReason.ACCESS_DENIED;
                case -1202: return ScanFailureReason.OCCUPIED_BY_OTHER_PROCESS;
                case -1203: return ScanFailureReason.DRIVER_NOT_READY;
                case -1204: return ScanFailureReason.NIC_NOT_FOUND;
                case -1205: return ScanFailureReason.LINK_DOWN;
                case -1206: return ScanFailureReason.UNSUPPORTED_MEDIA;
                case -2: return ScanFailureReason.TOPOLOGY_XACT_REFUSED;
                case -3: return ScanFailureReason.SCAN_BUSY;
                default: return ScanFailureReason.UNKNOWN;
            }
        }

        /**
         * Equality and hash rest only on the native code, so a fresh instance built from -1201
         * equals OPEN_ACCESS_DENIED and lands in the same hash bucket.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ScanOutcome)) return false;
            return this.nativeCode == ((ScanOutcome) o).nativeCode;
        }
        @Override public int hashCode() { return nativeCode; }

        @Override public String toString() {
            // Any non-negative code is printed as a slave count, so SUCCESS itself prints as
            // "SUCCESS(0 个从站)".
            if (nativeCode >= 0) {
                return "SUCCESS(" + nativeCode + " 个从站)";
            }
            if (nativeCode == -1) {
                return "OPEN_FAILED(-1)";
            }
            if (nativeCode == -2) {
                return "TOPOLOGY_XACT_REFUSED(-2)";
            }
            if (nativeCode == -3) {
                return "SCAN_CLOSING(-3)";
            }
            switch (nativeCode) {
                case -1201: return "OPEN_ACCESS_DENIED(-1201: 驱动拒绝打开, 权限不足或安全校验未通过)";
                case -1202: return "OPEN_OCCUPIED(-1202: 网口被其它主站程序占用)";
                case -1203: return "OPEN_NOT_READY(-1203: 驱动或网卡尚未就绪)";
                case -1204: return "OPEN_NIC_NOT_FOUND(-1204: 驱动网卡池里没有这张卡)";
                case -1205: return "OPEN_LINK_DOWN(-1205: 网口链路 down)";
                case -1206: return "OPEN_BAD_MEDIA(-1206: 非有线介质网卡, 不能作 EtherCAT 主口)";
                default:
                    return "UNKNOWN(" + nativeCode + ")";
            }
        }
    }

    /** 扫描失败原因分类. */
    public enum ScanFailureReason {
        NONE,
        UNKNOWN,
        ACCESS_DENIED,
        OCCUPIED_BY_OTHER_PROCESS,
        DRIVER_NOT_READY,
        NIC_NOT_FOUND,
        LINK_DOWN,
        UNSUPPORTED_MEDIA,
        TOPOLOGY_XACT_REFUSED,
        SCAN_BUSY
    }

    /** 单个网卡的从站检测状态. */
    public enum NicScanStatus {
        NOT_MEASURED,
        IDLE_NO_SLAVE,
        FOUND,                /* slave_count > 0 */
        OCCUPIED_BY_MASTER    /* slave_count == -3 */
    }

    /** 把 native 的网卡从站计数码解码成 {@link NicScanStatus}. */
    public static NicScanStatus decodeNicScanStatus(int nativeScanCode) {
        // Maps a per-adapter count code to a status. For example 4 gives FOUND, 0 gives
        // IDLE_NO_SLAVE and -3 gives OCCUPIED_BY_MASTER. -2 and every other negative code give
        // NOT_MEASURED.
        if (nativeScanCode > 0)  return NicScanStatus.FOUND;
        if (nativeScanCode == -3) return NicScanStatus.OCCUPIED_BY_MASTER;
        if (nativeScanCode == -2) return NicScanStatus.NOT_MEASURED;
        if (nativeScanCode == 0)  return NicScanStatus.IDLE_NO_SLAVE;
        return NicScanStatus.NOT_MEASURED;
    }

    /* ------- 字段 ------- */
    private final String name;          // 设备名
    /**
     * Instances are immutable. slaveCount and redundantSlaveCount stay null unless the scan ran
     * with getAll, and scanStatus is then NOT_MEASURED.
     */
    private final String description;   // 友好名
    private final String macAddress;    // 网卡 MAC, 由系统网络接口补全; 可能为 null
    private final Integer slaveCount;   // 从站数量, null = 未测量
    private final Integer redundantSlaveCount; // 冗余口从站数量, null = 未测量
    private final Boolean boundProtocol; // 是否绑定了协议
    private final NicScanStatus scanStatus; // 扫描状态

    /* ============================================================
     * 构造 (仅内部使用)
     * ============================================================ */

    private NetworkInfo(String name, String description, String macAddress, Integer slaveCount,
                        Integer redundantSlaveCount, Boolean boundProtocol, NicScanStatus scanStatus) {
        this.name = name;
        this.description = description;
        this.macAddress = macAddress;
        this.slaveCount = slaveCount;
        this.redundantSlaveCount = redundantSlaveCount;
        this.boundProtocol = boundProtocol;
        this.scanStatus = scanStatus;
    }

    /* ============================================================
     * Getters
     * ============================================================ */

    public String getName()         { return name; }
    public String getDescription()  { return description; }
    public String getMacAddress()   { return macAddress; }
    /** 从站数量, null = 未测量 */
    public Integer getSlaveCount()  { return slaveCount; }

    /** 冗余口从站数量, null = 未测量 */
    public Integer getRedundantSlaveCount()     { return redundantSlaveCount; }
    public Boolean isBoundProtocol() { return boundProtocol; }
    public NicScanStatus getScanStatus() { return scanStatus; }
    /** 网口是否已被主站占用 */
    public boolean isOccupiedByMaster() { return scanStatus == NicScanStatus.OCCUPIED_BY_MASTER; }
    /** 按 description 匹配系统网络接口的显示名, 返回其是否 up. */
    public boolean isUp() {
        // Matching is by substring: the first system interface whose display name contains
        // description decides the result. An exception while listing or querying gives false
        // rather than an error.
        if (description == null) return false;
        Enumeration<NetworkInterface> ifs = null;
        try { ifs = NetworkInterface.getNetworkInterfaces(); } catch (Exception ignored) {}
        if (ifs == null) return false;
        while (ifs.hasMoreElements()) {
            NetworkInterface ni = ifs.nextElement();
            if (ni == null) continue;
            String dn = ni.getDisplayName();
            if (dn == null || !dn.contains(description)) continue;
            try { return ni.isUp(); } catch (Exception ignored) { return false; }
        }
        return false;
    }

    /** 网口速率; 当前总是返回 -1 (未知). */
    public long getSpeed() {
        // Uses the same substring lookup as isUp, but every path returns -1, whether or not an
        // interface matches.
        if (description == null) return -1;
        Enumeration<NetworkInterface> ifs = null;
        try { ifs = NetworkInterface.getNetworkInterfaces(); } catch (Exception ignored) {}
        if (ifs == null) return -1;
        while (ifs.hasMoreElements()) {
            NetworkInterface ni = ifs.nextElement();
            if (ni == null) continue;
            String dn = ni.getDisplayName();
            if (dn == null || !dn.contains(description)) continue;
            return -1;
        }
        return -1;
    }

    /** native 侧扫描从站列表的代数. */
    public static int scannedSlaveGeneration() {
        // Any Throwable from the binding, including Errors such as a missing native symbol, is
        // wrapped into a NetworkScanException that has no native code.
        try {
            return CalnovexCore.INSTANCE.GetScannedSlaveGeneration();
        } catch (Throwable t) {
            throw new NetworkScanException("GetScannedSlaveGeneration 不可用: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage(), t);
        }
    }

    /** 上次扫描的 Win32 错误码. */
    public static int lastScanWin32Error() {
        // Wrapped the same way as scannedSlaveGeneration, so callers see only NetworkScanException
        // when the native function cannot be reached.
        try {
            return CalnovexCore.INSTANCE.GetLastScanWin32Error();
        } catch (Throwable t) {
            throw new NetworkScanException("GetLastScanWin32Error 不可用: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage(), t);
        }
    }

    /* ============================================================
     * 静态工具函数
     * ============================================================ */

    /**
     * 扫描所有可用网卡.
     *
     * @param probe 传给 native {@code GetNetworkInfo} 的第一个参数
     * @param getAll 为 {@code true} 时才填充从站数量与扫描状态
     * @throws NetworkScanException 运行库未加载、native 返回错误或读取失败
     */
    public static List<NetworkInfo> getAvailableNetworks(boolean probe, boolean getAll) {
        // Flow: ask native for the adapter count, fetch the pointer to the record array, collect
        // MACs once, then decode one 262-byte record per adapter. A count of 0 returns an empty
        // list before the pointer is requested.
        List<NetworkInfo> result = new ArrayList<>();
        try {
            CalnovexCore core = CalnovexCore.INSTANCE;
            if (core == null) {
                throw new NetworkScanException("CalnovexCore 运行库未加载, 无法扫描网卡");
            }
            int networkCount = core.GetNetworkInfo(probe, getAll);
            // A negative count is reported only in the message text. This exception carries no
            // native code, so getOutcome returns null for it.
            if (networkCount < 0) {
                throw new NetworkScanException(
                    "GetNetworkInfo 返回错误码 " + networkCount);
            }
            if (networkCount == 0) {
                return result;
            }
            Pointer networksPtr = core.GetNetworksPointer();
            if (networksPtr == null) {
                throw new NetworkScanException(
                    "GetNetworksPointer 返回 NULL (native 报告 " + networkCount + " 个网卡)");
            }
            if (networksPtr == Pointer.NULL) {
                throw new NetworkScanException(
                    "GetNetworksPointer 返回 NULL (native 报告 " + networkCount + " 个网卡)");
            }

            // native 不返回 MAC, 从系统网络接口一次性收集
            Map<String, String> macByName = collectMacAddresses();

            // 每个网卡结构: name[128], description[128], 三个 short
            int structSize = 262;
            // Record i starts at byte i * 262; for example the third record (i = 2) starts at
            // offset 524. Its shorts sit at 256, 258 and 260, right after the two 128-byte
            // strings.
            for (int i = 0; i < networkCount; i++) {
                Pointer np = networksPtr.share(i * structSize);
                byte[] nameBytes = np.getByteArray(0, 128);
                byte[] descBytes = np.getByteArray(128, 128);
                short slaveCount = np.getShort(256);
                short redundant = np.getShort(258);
                short boundProtocol = np.getShort(260);

                // Native.toString stops at the first NUL byte, so each string is read only up to
                // its terminator and may be shorter than 128 bytes.
                String name = com.sun.jna.Native.toString(nameBytes, "UTF-8");
                String desc = com.sun.jna.Native.toString(descBytes, "UTF-8");

                // 扫描状态: 仅 getAll 时有意义
                NicScanStatus scanStatus = NicScanStatus.NOT_MEASURED;
                Integer sc = null;
                if (getAll) {
                    // Without getAll the short fields are not meaningful, so the record keeps
                    // NOT_MEASURED and null counts. With getAll, a negative code such as -3 still
                    // sets a status but leaves sc null.
                    scanStatus = decodeNicScanStatus(slaveCount);
                    sc = slaveCount >= 0 ? (int) slaveCount : null;
                }
                // The redundant-port count is kept only when positive. For a positive short the &
                // 0xFFFF mask leaves the value unchanged, e.g. 12 stays 12.
                Integer rc = (getAll && redundant > 0) ? (redundant & 0xFFFF) : null;

                String mac = resolveMacAddress(name, desc, macByName);

                // boundProtocol becomes true for any non-zero short, not only for 1.
                result.add(new NetworkInfo(name, desc,
                        mac, sc, rc, boundProtocol != 0, scanStatus));
            }
        } catch (NetworkScanException nse) {
            // Exceptions already in the scan's own type are rethrown as they are, so their message
            // and native code are not wrapped a second time by the generic branch below.
            throw nse;
        } catch (Exception e) {
            // Any other exception, such as a memory read fault from JNA, is wrapped with the phase
            // name, e.g. "网卡扫描失败 (IllegalArgumentException: msg)".
            throw buildScanFailure("网卡扫描", e);
        }
        return result;
    }

    /** 构造带异常类名与消息的扫描失败, 不带 native 错误码. */
    private static NetworkScanException buildScanFailure(String phase, Throwable cause) {
        // With a null cause the message is just phase + "失败". A cause with a null message adds
        // only its simple class name.
        String detail = "";
        if (cause != null) {
            detail = cause.getClass().getSimpleName();
            if (cause.getMessage() != null) detail = detail + ": " + cause.getMessage();
        }
        return new NetworkScanException(phase + "失败" + (detail.isEmpty() ? "" : " (" + detail + ")"), cause);
    }

    /** 等同 {@code getAvailableNetworks(false, false)}. */
    public static List<NetworkInfo> getAvailableNetworks() {
        // Neither probe nor getAll is set, so the returned entries carry null slave counts and
        // NOT_MEASURED status.
        return getAvailableNetworks(false, false);
    }

    /** 按网卡名查找单个网卡信息; 找不到返回 {@code null}. */
    public static NetworkInfo getNetworkInfo(String adapterName) {
        if (adapterName == null) return null;
        if (adapterName.isEmpty()) return null;
        // Each lookup runs a full native adapter scan plus MAC collection, which on Windows
        // includes starting PowerShell. Callers that look up several names should scan once and
        // search the list themselves.
        List<NetworkInfo> all = getAvailableNetworks();
        if (all == null) return null;
        for (NetworkInfo ni : all) {
            // Names must match exactly and case-sensitively; if two entries share a name, the
            // first one is returned.
            if (ni != null && adapterName.equals(ni.getName())) return ni;
        }
        return null;
    }

    /**
     * 快速检测指定网卡上的从站数量.
     *
     * @throws IllegalArgumentException adapterName 为 null 或空
     * @throws NetworkScanException 运行库未加载或 native 返回错误码
     */
    public static int quickSlaveCount(String adapterName) {
        if (adapterName == null) {
            throw new IllegalArgumentException("adapterName 为 null");
        }
        if (adapterName.isEmpty()) {
            throw new IllegalArgumentException("adapterName 为空");
        }
        CalnovexCore core = CalnovexCore.INSTANCE;
        if (core == null) {
            throw new NetworkScanException("CalnovexCore 运行库未加载, 无法检测从站数量");
        }
        // A negative result keeps its code in the exception, so callers can get, e.g.,
        // OPEN_NIC_NOT_FOUND from getOutcome(). Zero is a valid result meaning no slaves answered.
        int count = core.QuickSlaveCount(adapterName);
        if (count < 0) {
            throw new NetworkScanException(
                "QuickSlaveCount 返回错误码 " + count + " (adapter=" + adapterName + ")",
                count);
        }
        return count;
    }

    /**
     * 读取上次快速检测的每网卡从站数量, 负数归零. 返回写入的条目数.
     */
    public static int getLastQFBPerNICSlaves(int[] slaveCounts, int maxCount) {
        // A null array or a non-positive maxCount returns 0 without calling native. Otherwise the
        // limit is clamped to the array length, e.g. maxCount 8 with an array of 4 gives a limit
        // of 4.
        if (slaveCounts != null && maxCount > 0) {
            int limit = Math.min(maxCount, slaveCounts.length);
            if (limit <= 0) return 0;
            CalnovexCore core = CalnovexCore.INSTANCE;
            if (core == null) return 0;
            int count = core.GetLastQFBPerNICSlaves(slaveCounts, limit);
            if (count <= 0) return 0;
            // A native count larger than the buffer is trimmed so that the loop never reads past
            // the entries native was allowed to write.
            if (count > limit) count = limit;
            for (int i = 0; i < count; i++) {
                // Negative codes become 0 here, so an adapter reported as occupied (-3) reads as
                // zero slaves. Use getLastQFBPerNICStatus to tell these cases apart.
                if (slaveCounts[i] < 0) slaveCounts[i] = 0;
            }
            return count;
        }
        return 0;
    }

    /**
     * 读取上次快速检测的每网卡结果并解码成 {@link NicScanStatus}. 返回写入的条目数.
     */
    public static int getLastQFBPerNICStatus(NicScanStatus[] statuses, int maxCount) {
        if (statuses != null && maxCount > 0) {
            int limit = Math.min(maxCount, statuses.length);
            if (limit <= 0) return 0;
            CalnovexCore core = CalnovexCore.INSTANCE;
            if (core == null) return 0;
            // Native writes raw codes into a temporary array so that the codes can be decoded
            // before anything is stored. Entries of statuses at index count and above are left
            // untouched.
            int[] codes = new int[limit];
            int count = core.GetLastQFBPerNICSlaves(codes, limit);
            if (count <= 0) return 0;
            if (count > limit) count = limit;
            for (int i = 0; i < count; i++) {
                statuses[i] = decodeNicScanStatus(codes[i]);
            }
            return count;
        }
        return 0;
    }

    /** 日志友好的单行诊断. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null description is printed as "null". The MAC and slave count are left out whenever
        // they are null.
        sb.append("NetworkInfo[").append(description);
        if (macAddress != null) sb.append(", MAC=").append(macAddress);
        if (slaveCount != null) sb.append(", 从站=").append(slaveCount);
        sb.append("]");
        return sb.toString();
    }

    /**
     * 读取 native 侧缓存的上次从站扫描结果.
     *
     * @throws NetworkScanException 运行库未加载、native 返回错误码或某个从站读取失败
     */
    public static List<ScannedSlaveInfo> getScannedSlaveInfoList() {
        // Reads the slave table left by the most recent native scan, normally filled by
        // ScanSlaveInfo through scanSlaves. This method starts no scan of its own.
        List<ScannedSlaveInfo> list = new ArrayList<>();
        CalnovexCore core = CalnovexCore.INSTANCE;
        if (core == null) {
            throw new NetworkScanException("CalnovexCore 运行库未加载, 无法读取扫描结果");
        }
        int count = core.GetScannedSlaveCount();
        // A negative count keeps its native code in the exception, so getOutcome can classify it.
        if (count < 0) {
            throw new NetworkScanException(
                "GetScannedSlaveCount 返回错误码 " + count, count);
        }
        if (count == 0) return list;
        for (int i = 0; i < count; i++) {
            // Each index gets fresh by-reference holders and a fresh 128-byte name buffer, so no
            // value can leak from one slave into the next.
            com.sun.jna.ptr.IntByReference vendorId = new com.sun.jna.ptr.IntByReference();
            com.sun.jna.ptr.IntByReference productCode = new com.sun.jna.ptr.IntByReference();
            com.sun.jna.ptr.IntByReference revision = new com.sun.jna.ptr.IntByReference();
            com.sun.jna.ptr.IntByReference serialNumber = new com.sun.jna.ptr.IntByReference();
            byte[] name = new byte[128];
            com.sun.jna.ptr.ShortByReference configAddr = new com.sun.jna.ptr.ShortByReference();
            com.sun.jna.ptr.ShortByReference aliasAddr = new com.sun.jna.ptr.ShortByReference();
            com.sun.jna.ptr.ShortByReference parent = new com.sun.jna.ptr.ShortByReference();
            com.sun.jna.ptr.ByteByReference topology = new com.sun.jna.ptr.ByteByReference();
            com.sun.jna.ptr.ByteByReference activePorts = new com.sun.jna.ptr.ByteByReference();
            com.sun.jna.ptr.ByteByReference entryPort = new com.sun.jna.ptr.ByteByReference();
            com.sun.jna.ptr.ByteByReference parentPort = new com.sun.jna.ptr.ByteByReference();
            com.sun.jna.ptr.ByteByReference physicalType = new com.sun.jna.ptr.ByteByReference();
            boolean ok = core.GetScannedSlaveInfo(
                    i, vendorId, productCode, revision, serialNumber,
                    name, name.length, configAddr, aliasAddr, parent,
                    topology, activePorts, entryPort, parentPort, physicalType);
            // One failed index aborts the whole read with no partial list returned, and the
            // message gives its 1-based position, e.g. "2/5".
            if (!ok) {
                throw new NetworkScanException(
                    "GetScannedSlaveInfo 读取第 " + (i + 1) + "/" + count
                    + " 个从站失败, 扫描结果不完整");
            }
            ScannedSlaveInfo info = new ScannedSlaveInfo();
            info.vendorId = vendorId.getValue();
            info.productCode = productCode.getValue();
            info.revision = revision.getValue();
            info.serialNumber = serialNumber.getValue();
            info.name = com.sun.jna.Native.toString(name, "UTF-8");
            // The short and byte fields keep Java's signed form, so an address of 0xFFFF is stored
            // as -1. Mask with 0xFFFF (or 0xFF for bytes) when showing them as unsigned.
            info.configAddr = configAddr.getValue();
            info.aliasAddr = aliasAddr.getValue();
            info.parent = parent.getValue();
            info.topology = topology.getValue();
            info.activePorts = activePorts.getValue();
            info.entryPort = entryPort.getValue();
            info.parentPort = parentPort.getValue();
            info.physicalType = physicalType.getValue();
            list.add(info);
        }
        return list;
    }

    /**
     * 在指定网卡上扫描从站并读回拓扑信息.
     *
     * @param adapterName 网卡名
     * @param subnet 传给 native 的附加参数; null 或空时传 null
     * @return 从站列表, 扫描到 0 个时返回空表
     * @throws IllegalArgumentException adapterName 为 null 或空
     * @throws NetworkScanException 运行库未加载或 native 返回错误码
     */
    public static List<ScannedSlaveInfo> scanSlaves(String adapterName, String subnet) {
        if (adapterName == null) {
            throw new IllegalArgumentException("适配器名称不能为 null");
        }
        if (adapterName.isEmpty()) {
            throw new IllegalArgumentException("适配器名称不能为空");
        }
        CalnovexCore core = CalnovexCore.INSTANCE;
        if (core == null) {
            throw new NetworkScanException("CalnovexCore 运行库未加载, 无法扫描从站");
        }
        // Both null and "" for subnet reach native as null.
        int count = core.ScanSlaveInfo(adapterName, (subnet != null && !subnet.isEmpty()) ? subnet : null);
        if (count < 0) {
            throw new NetworkScanException(
                "ScanSlaveInfo 返回错误码 " + count
                + " (" + ScanOutcome.fromNativeCode(count) + ", adapter=" + adapterName + ")",
                count);
        }
        if (count == 0) return new ArrayList<>();
        // The table read back may hold fewer rows than the scan reported, for example if the table
        // changed in between.
        List<ScannedSlaveInfo> slaves = getScannedSlaveInfoList();
        // 读回的条目少于扫描计数时补占位条目
        while (slaves.size() < count) {
            ScannedSlaveInfo stub = new ScannedSlaveInfo();
            stub.name = "从站 " + (slaves.size() + 1);
            slaves.add(stub);
        }
        return slaves;
    }

    /** 等同 {@code scanSlaves(adapterName, null)}. */
    public static List<ScannedSlaveInfo> scanSlaves(String adapterName) {
        return scanSlaves(adapterName, null);
    }

    /** aliasAddr 的 {@code 0x%04X} 十六进制字符串. */
    public static String aliasAddrHex(ScannedSlaveInfo s) {
        // The mask stops sign extension: an alias stored as (short) -1 prints as "0xFFFF" rather
        // than "0xFFFFFFFF".
        return String.format("0x%04X", s.aliasAddr & 0xFFFF);
    }

    /** vendorId 的 {@code 0x%08X} 十六进制字符串. */
    public static String vendorIDHex(ScannedSlaveInfo s) {
        // %X prints a negative int in its unsigned 32-bit form, e.g. -1 gives "0xFFFFFFFF".
        return String.format("0x%08X", s.vendorId);
    }

    /**
     * 耦合器识别: 对每个从站调用 native {@code EcCouplerId_IsCoupler},
     * 为每个耦合器返回一条记录, 其 child_count 为 parent 等于该耦合器 configAddr 的从站数.
     *
     * @param slaves 已扫描的从站列表
     * @return 每个耦合器一条记录 (index / name / is_coupler / child_count)
     * @throws NetworkScanException 运行库未加载或 native 调用失败
     */
    public static List<Map<String, Object>> determineCouplerStatus(List<ScannedSlaveInfo> slaves) {
        // A null slaves list is not handled specially; an empty list returns an empty result.
        List<Map<String, Object>> outcome = new ArrayList<>();
        CalnovexCore core = CalnovexCore.INSTANCE;
        if (core == null) {
            throw new NetworkScanException("CalnovexCore 运行库未加载, 无法识别耦合器");
        }
        for (ScannedSlaveInfo s : slaves) {
            boolean isCoupler;
            try {
                // Any non-zero native return counts as a coupler. Throwables from the binding are
                // wrapped together with the vendor and product in hex.
                isCoupler = core.EcCouplerId_IsCoupler(s.vendorId, s.productCode) != 0;
            } catch (Throwable t) {
                throw new NetworkScanException(
                    "EcCouplerId_IsCoupler 调用失败 (vendor=0x"
                    + Integer.toHexString(s.vendorId) + ", product=0x"
                    + Integer.toHexString(s.productCode) + ")", t);
            }
            if (!isCoupler) continue;
            int childCount = 0;
            for (ScannedSlaveInfo child : slaves) {
                // Counts every slave in the whole list whose parent short equals this coupler's
                // configAddr, taking O(n²) time over all couplers. A slave whose parent equals its
                // own configAddr counts as its own child.
                if (child.parent == s.configAddr) childCount++;
            }
            Map<String, Object> rec = new LinkedHashMap<>();
            // "index" holds the boxed Short configAddr, not the slave's position in the list. The
            // LinkedHashMap keeps the keys in the order index, name, is_coupler, child_count.
            rec.put("index", s.configAddr);
            rec.put("name", s.name);
            rec.put("is_coupler", true);
            rec.put("child_count", childCount);
            outcome.add(rec);
        }
        return outcome;
    }

    /**
     * 扫描得到的单个从站的拓扑信息.
     */
    public static class ScannedSlaveInfo {
        /**
         * Fields are public and mutable. A slave read from native fills them all, while a stub
         * made by scanSlaves has only name set and zeros elsewhere.
         */
        public int vendorId;
        public int productCode;
        public int revision;
        public int serialNumber;
        public String name;
        public short configAddr;
        public short aliasAddr;
        public short parent;
        public byte topology;
        public byte activePorts;
        public byte entryPort;
        public byte parentPort;
        public byte physicalType;

        @Override
        public String toString() {
            // configAddr is masked to show 0–0xFFFF, and a null name prints as an empty string;
            // the int fields print as unsigned 8-digit hex.
            return String.format("从站[VID=0x%08X, PID=0x%08X, Rev=0x%08X, SN=0x%08X, 名称=%s, 地址=0x%04X]",
                    vendorId, productCode, revision, serialNumber,
                    name != null ? name : "", configAddr & 0xFFFF);
        }
    }

    /** 通知 native 中止当前扫描. */
    public static void abortScan() {
        // Does nothing when the library is not loaded. Otherwise it only signals the native side
        // and does not wait for a running scan to stop.
        CalnovexCore core = CalnovexCore.INSTANCE;
        if (core == null) return;
        core.AbortScan();
    }

    /** 复位 native 的扫描中止标志. */
    public static void resetScanAbort() {
        // Clears the flag set by abortScan; like abortScan, it does nothing when the library is
        // not loaded.
        CalnovexCore core = CalnovexCore.INSTANCE;
        if (core == null) return;
        core.ResetScanAbort();
    }

    /* ============================================================
     * 私有 helper
     * ============================================================ */

    /**
     * 收集网卡 MAC 映射. Windows 上先用 PowerShell 读取 (InterfaceGuid, MacAddress),
     * 键为规范化的 GUID; 之后再按系统网络接口的显示名与名称补充.
     * MAC 格式为小写、冒号分隔.
     */
    private static Map<String, String> collectMacAddresses() {
        // Keys are of two kinds: uppercase GUIDs without braces (Windows PowerShell phase) and
        // interface display names or names (NetworkInterface phase). resolveMacAddress depends on
        // both kinds.
        Map<String, String> macByName = new HashMap<>();
        if (System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            Process p = null;
            java.io.BufferedReader r = null;
            try {
                // The stream is read as UTF-8. ConvertTo-Csv quotes every value, which is why
                // quotes are stripped from each column below.
                ProcessBuilder pb = new ProcessBuilder(
                    "powershell", "-NoProfile", "-Command",
                    "Get-NetAdapter | Select-Object InterfaceGuid,MacAddress"
                        + " | ConvertTo-Csv -NoTypeInformation");
                // Stderr is merged into stdout so that the process cannot block on a full error
                // pipe. Error lines without a comma are skipped, as are the header and blank
                // lines.
                pb.redirectErrorStream(true);
                p = pb.start();
                r = new java.io.BufferedReader(
                    new java.io.InputStreamReader(p.getInputStream(),
                        StandardCharsets.UTF_8));
                String line;
                boolean firstLine = true;
                // readLine blocks until PowerShell closes its output, so the 3-second waitFor
                // after the loop only bounds the wait for the process to exit. destroy in finally
                // ends it in any case.
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (firstLine) { firstLine = false; continue; }  // 跳过 CSV 表头
                    // The split limit of 2 keeps everything after the first comma in the MAC
                    // column.
                    String[] cols = line.split(",", 2);
                    if (cols.length < 2) continue;
                    String guid = cols[0].replace("\"", "").trim();
                    String mac  = cols[1].replace("\"", "").trim();
                    if (mac.isEmpty() || guid.isEmpty()) continue;
                    // MACs become lowercase and colon-separated, e.g. "AA-BB-CC-01-02-03" becomes
                    // "aa:bb:cc:01:02:03", matching the format of the second phase.
                    String normalizedMac = mac.replace('-', ':').toLowerCase();
                    macByName.put(normalizeGuid(guid), normalizedMac);
                }
                p.waitFor(3, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception ignored) {
            } finally {
                if (r != null) try { r.close(); } catch (Exception ignored) {}
                if (p != null) p.destroy();
            }
        }
        // 按系统网络接口的显示名 / 名称补充, 不覆盖已有条目
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                byte[] mac = ni.getHardwareAddress();
                // Only 6-byte, non-zero hardware addresses are used; loopback and virtual
                // interfaces that report none are skipped.
                if (mac == null || mac.length != 6) continue;
                boolean allZero = true;
                for (byte b : mac) if (b != 0) { allZero = false; break; }
                if (allZero) continue;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    if (i > 0) sb.append(':');
                    // %02x on a Byte prints the unsigned value, e.g. (byte) 0xAB gives "ab", so
                    // the output uses the same lowercase format as the PowerShell phase.
                    sb.append(String.format("%02x", mac[i]));
                }
                String macStr = sb.toString();
                String dn = ni.getDisplayName();
                // Entries already present are never overwritten, so the PowerShell values and the
                // first interface seen for a given key take precedence.
                if (dn != null && !dn.isEmpty() && !macByName.containsKey(dn)) {
                    macByName.put(dn, macStr);
                }
                String n = ni.getName();
                if (n != null && !n.isEmpty() && !macByName.containsKey(n)) {
                    macByName.put(n, macStr);
                }
            }
        } catch (Exception ignored) {}
        return macByName;
    }

    /** 去掉 GUID 两端的花括号并转大写. */
    private static String normalizeGuid(String g) {
        // For example "{1a2b-3c}" becomes "1A2B-3C"; null becomes "". Only one brace is removed
        // from each end.
        if (g == null) return "";
        String s = g.trim();
        if (s.startsWith("{")) s = s.substring(1);
        if (s.endsWith("}"))   s = s.substring(0, s.length() - 1);
        return s.toUpperCase();
    }

    /**
     * 查找网卡对应的 MAC: 先用设备名中 {GUID} 精确匹配, 再做包含匹配,
     * 最后按 description 查找. 找不到返回 {@code null}.
     */
    private static String resolveMacAddress(String name, String description, Map<String, String> macByName) {
        // Steps are taken in order: an exact match on the GUID inside braces, then any key
        // containing that GUID, then an exact match on the description. The first hit wins.
        if (macByName.isEmpty()) return null;
        if (name != null) {
            // Only the first '{' and the first '}' are used; for example a name like
            // "xx_{1a2b-3c}" looks up "1A2B-3C". Without a brace pair the GUID steps are skipped.
            int l = name.indexOf('{');
            int r = name.indexOf('}');
            if (l >= 0 && r > l) {
                String guid = name.substring(l + 1, r).toUpperCase();
                String mac = macByName.get(guid);
                if (mac != null) return mac;
                // Keys are uppercased before the containment test, so display-name keys from the
                // second phase can also match here; with several matches, HashMap iteration order
                // decides which one wins.
                for (Map.Entry<String, String> e : macByName.entrySet()) {
                    if (e.getKey().toUpperCase().contains(guid)) return e.getValue();
                }
            }
        }
        // This final fallback works only for keys from the NetworkInterface phase, since
        // PowerShell keys are GUIDs and never descriptions.
        if (description != null && macByName.containsKey(description)) {
            return macByName.get(description);
        }
        return null;
    }
}
