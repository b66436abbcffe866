/*
 * Turns ESI device descriptions loaded by the native library into DeviceInfo records and forwards
 * EEPROM CRC and revision matching to the native core. parseEsiFile asks EsiNative to load a file,
 * then reads each registered device from consecutive slots starting at the file's first slot,
 * applying optional vendor and product filters. Failures while loading or reading are logged and
 * give fewer or no entries instead of exceptions. The CRC and revision helpers rethrow native
 * failures as IllegalStateException. The nested classes are plain data holders for parsed slave,
 * sync manager, PDO and port information.
 */
package com.calnovex.ethercat.internal;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;

import java.util.ArrayList;
import java.util.List;

public class EsiParser {

    private EsiParser() {}

    /**
     * NumberParser signals a malformed or out-of-range string with null, which becomes an
     * IllegalArgumentException that quotes the input.
     */
    public static int parseNumber(String text) {
        Integer value = NumberParser.parseUnsignedInt(text);
        if (value == null) {
            throw new IllegalArgumentException(
                    "非法数字串 (支持 0x/#x/# 前缀十六进制或纯十进制, 且不超出 32 位无符号): '" + text + "'");
        }
        return value;
    }

    /**
     * Passing -1 for both filters disables filtering, so every device in the file is returned.
     */
    public static List<DeviceInfo> parseEsiFile(String path) {
        return parseEsiFile(path, -1, -1);
    }

    /**
     * Never throws and never returns null: a missing path, an unavailable native library, an empty
     * load or any throwable while reading gives an empty or partial list and logs an error, and
     * devices read before a failure stay in the list.
     */
    public static List<DeviceInfo> parseEsiFile(String path, int vendorFilter, int productFilter) {
        List<DeviceInfo> result = new ArrayList<>();
        if (path == null || path.isEmpty()) {
            logError("parseEsiFile 收到空路径, 跳过");
            return result;
        }
        if (!EsiNative.isNativeAvailable()) {
            logError("parseEsiFile: native 运行库不可用, 无法解析 ESI (文件: "
                    + path + "; 原因: " + EsiNative.getNativeLoadError() + ")");
            return result;
        }
        try {
            EsiNative.LoadedFileInfo fi = EsiNative.loadAndFindFileInfo(path);
            if (!fi.loaded || fi.count == 0) {
                logError("解析 ESI 文件失败: native 未登记任何 Device (文件: " + path + ")");
                return result;
            }
            // Devices sit in consecutive native slots, e.g. index 5 and count 3 read slots 5, 6
            // and 7 as document positions 0, 1 and 2.
            for (int i = 0; i < fi.count; i++) {
                DeviceInfo d = readDevice(path, i, fi.index + i, vendorFilter, productFilter);
                if (d != null) result.add(d);
            }
        } catch (Throwable t) {
            logError("解析 ESI 文件失败: " + path + " — "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return result;
    }

    /**
     * Returns null both when the identity cannot be read and when a filter rejects the device; the
     * caller just skips nulls.
     */
    private static DeviceInfo readDevice(String path, int docIndex, int slot,
                                         int vendorFilter, int productFilter) {
        EsiNative.LoadedDeviceInfo ident = EsiNative.getLoadedDeviceInfo(slot);
        if (ident == null) {
            logError("读取 ESI Device 身份失败 (文件: " + path + ", 文档序: " + docIndex + ")");
            return null;
        }

        // A negative filter matches everything, and filters are checked against the identity
        // before any text or DC data is fetched.
        if (vendorFilter >= 0 && ident.vendorId != vendorFilter) return null;
        if (productFilter >= 0 && ident.productCode != productFilter) return null;

        DeviceInfo dev = new DeviceInfo();
        dev.vendorId = ident.vendorId;
        dev.productCode = ident.productCode;
        dev.revision = ident.revision;
        // type takes the device-name field and name takes the description field.
        dev.type = EsiNative.getLoadedDeviceText(slot, EsiNative.FIELD_DEVICE_NAME);
        dev.name = EsiNative.getLoadedDeviceText(slot, EsiNative.FIELD_DESCRIPTION);
        dev.groupName = EsiNative.getLoadedDeviceText(slot, EsiNative.FIELD_GROUP_TYPE);
        EsiNative.MailboxProtocols mp = EsiNative.getLoadedDeviceMailboxProtocols(slot);
        if (mp != null) {
            dev.mailboxProtocols = mp.toBitmask();
        }

        // DC data is looked up by file path and document position, not by slot; when it is
        // missing, the DC fields stay 0.
        EsiNative.DcOpMode dc = EsiNative.getDeviceDcOpMode(path, docIndex, 0);
        if (dc != null) {
            dev.dcMode = dc.dcMode;
            dev.cycleTime0 = dc.cycleTime0;
            dev.cycleTime1 = dc.cycleTime1;
        }
        return dev;
    }

    private static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    private static void logError(String msg) {
        log(LogManager.LogCategory.ERROR, msg);
    }

    private static void logWarning(String msg) {
        log(LogManager.LogCategory.WARNING, msg);
    }

    /**
     * Prefixes every line with [ESI] and falls back to standard error when the log manager cannot
     * be used.
     */
    private static void log(LogManager.LogCategory cat, String msg) {
        String line = "[ESI] " + msg;
        try {
            LogManager.getInstance().addLog(cat, line);
        } catch (Throwable t) {
            System.err.println(line);
        }
    }

    /**
     * Clamps length into 0..data.length, e.g. length 20 on a 16-byte array gives 16 and a negative
     * length gives 0; a null array is passed on with length 0.
     */
    public static byte computeEepromCrc8(byte[] data, int length) {
        int effLen = (data == null) ? 0 : Math.max(0, Math.min(length, data.length));
        try {
            return CalnovexCore.INSTANCE.EcSii_Crc8(data, effLen);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "EcSii_Crc8 调用失败: " + t.getClass().getName() + ": " + t.getMessage());
            // Logged and then rethrown, so a failed native call is never mistaken for a CRC value.
            throw new IllegalStateException("EEPROM CRC 计算不可用: Calnovex.Core 未加载 EcSii_Crc8", t);
        }
    }

    /**
     * Needs at least 15 bytes: the CRC is computed over bytes 0..13 and compared with byte 14, and
     * shorter or null input just gives false.
     */
    public static boolean verifyEepromCrc(byte[] header16) {
        if (header16 == null || header16.length < 15) return false;
        byte computed = computeEepromCrc8(header16, 14);
        return computed == header16[14];
    }

    /**
     * The native side receives the enum constant's name, with null sent as NONE, and a non-zero
     * return means the revisions match.
     */
    public static boolean matchRevision(int actualRevision, int configuredRevision, RevisionMatch mode) {
        String modeName = (mode == null) ? "NONE" : mode.name();
        try {
            return CalnovexCore.INSTANCE.EcEsi_MatchRevision(
                    actualRevision, configuredRevision, modeName) != 0;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "EcEsi_MatchRevision 调用失败: " + t.getClass().getName() + ": " + t.getMessage());
            throw new IllegalStateException("版本号匹配不可用: Calnovex.Core 未加载 EcEsi_MatchRevision", t);
        }
    }

    /**
     * Each port type carries a numeric code; PhysicalPortMap.parse picks the type from one
     * character per port.
     */
    public enum PortType {
        NOT_USED(0), MII(1), EBUS(2), HOT_CONNECT(3);
        private final int value;
        PortType(int v) { this.value = v; }
        public int getValue() { return value; }
    }

    /**
     * Constant names are passed as they are to the native matcher, so renaming a constant changes
     * what matchRevision sends.
     */
    public enum RevisionMatch {
        NONE,
        EQ,
        EQ_OR_G,
        LW_EQ,
        HW_EQ,
        LW_EQ_OR_G,
        HW_EQ_OR_G
    }

    /**
     * Strings default to empty, not null; readDevice fills identity, the three texts, the mailbox
     * bitmask and the DC fields, and the rest keep their defaults.
     */
    public static class DeviceInfo {
        public int vendorId;
        public int productCode;
        public int revision;
        public String name = "";
        public String type = "";
        public String orderNumber = "";
        public String groupName = "";
        public int mailboxProtocols;
        public int rxPdoCount;
        public int txPdoCount;

        public int eepromSize;

        public int mailboxRxSize;

        public int dcMode;

        public long cycleTime0;
        public long cycleTime1;
    }

    public static class AddressRange {
        public int start;
        public int end;
        public int type;
        public int length;
    }

    public static class SupportFlags {
        public boolean dcSupported;
        public boolean dc64Bit;
        public boolean dcSync0;
        public boolean dcSync1;
        public boolean fmmuSupported;
        public boolean fixedAddressing;
        public boolean enhancedLinkDetection;
        public boolean writeAllowed;
        public boolean unknownFlag;
    }

    public static class SyncManagerInfo {
        public int flags;
        public long startAddress;
        /**
         * length starts at 1, and mode further down also starts at 1, until a parser overwrites
         * them.
         */
        public int length = 1;
        public long direction;
        public String name = "";
        public String typeName = "";
        public long baseAddress;
        public long rawSize;

        /**
         * Test the single flag bits 0x100 and 0x400.
         */
        public boolean hasBit8() { return (flags & 0x100) != 0; }
        public boolean hasBit10() { return (flags & 0x400) != 0; }
        /**
         * True for any non-zero flags, the same test that firstActive and hasActiveSyncManager
         * apply.
         */
        public boolean hasError() { return flags != 0; }

        public int mode = 1;
    }

    public static class SyncManagerList {
        public List<SyncManagerInfo> entries = new ArrayList<>();
        public boolean complete;

        /**
         * Returns the first entry in list order with non-zero flags, or null when the list is
         * empty or all flags are zero.
         */
        public SyncManagerInfo firstActive() {
            for (SyncManagerInfo sm : entries) {
                if (sm.flags != 0) return sm;
            }
            return null;
        }
    }

    public static class EepromInfo {
        public AddressRange range;
        public int version;
        public String fileName = "";
    }

    /**
     * A negative value stands for an absent one, so valueOrZero turns -7 into 0 and keeps 12.
     */
    public static class OptionalValue {
        public int value;
        public boolean isNegative() { return value < 0; }
        public int valueOrZero() { return isNegative() ? 0 : value; }
    }

    public static class Range {
        public int min;
        public int max;
    }

    public static class TimeoutConfig {
        /**
         * Defaults of 100 ms and 2000 ms hold until overwritten.
         */
        public int shortTimeoutMs = 100;
        public int longTimeoutMs = 2000;
    }

    public static class PdoEntryInfo {
        public int index;
        public String name = "";
        public int bitLength;
        public String dataType = "";
        public int subIndex;
    }

    public static class PdoInfo {
        public List<PdoEntryInfo> entries = new ArrayList<>();
        public List<Integer> excludes = new ArrayList<>();
        public int index;
        public boolean mandatory;
        public boolean fixed;
        public String name = "";
        public int syncManager;
    }

    public static class PdoMapping {
        public List<PdoInfo> inputPdos = new ArrayList<>();
        public List<PdoInfo> outputPdos = new ArrayList<>();
    }

    public static class PortEntry {
        public PortType type = PortType.NOT_USED;
        public String description = "";
        public int position;
        public char character;
    }

    public static class PhysicalPortMap {

        public List<PortEntry> ports = new ArrayList<>();
        public String raw = "";

        /**
         * Builds one PortEntry per character, matching Y, K and H case-insensitively and treating
         * any other character as unused, e.g. "YyKx" gives MII, MII, E-Bus and Not Used at
         * positions 0 to 3, while character keeps the original case; null input is stored as an
         * empty raw string and gives no ports.
         */
        public static PhysicalPortMap parse(String portStr) {
            PhysicalPortMap map = new PhysicalPortMap();
            map.raw = (portStr != null) ? portStr : "";
            if (portStr == null || portStr.isEmpty()) return map;

            for (int i = 0; i < portStr.length(); i++) {
                PortEntry entry = new PortEntry();
                entry.position = i;
                entry.character = portStr.charAt(i);

                switch (Character.toUpperCase(portStr.charAt(i))) {
                    case 'Y':
                        entry.type = PortType.MII;
                        entry.description = "MII (100Mbit)";
                        break;
                    case 'K':
                        entry.type = PortType.EBUS;
                        entry.description = "E-Bus";
                        break;
                    case 'H':
                        entry.type = PortType.HOT_CONNECT;
                        entry.description = "Hot Connect";
                        break;
                    default:
                        entry.type = PortType.NOT_USED;
                        entry.description = "Not Used";
                        break;
                }
                map.ports.add(entry);
            }
            return map;
        }
    }

    public static class PortDescriptor {
        public int portNumber;
        public String label = "";
        public String typeName = "";

        /**
         * Compares typeName case-insensitively, so "ebus" counts but "E-Bus" does not.
         */
        public boolean isEbus() {
            return "EBUS".equalsIgnoreCase(typeName);
        }

        public boolean isMii() {
            return "MII".equalsIgnoreCase(typeName);
        }
    }

    public static class MailboxInfo {
        public int recvOffset;
        public int sendOffset;
        public List<String> protocolNames = new ArrayList<>();
    }

    public static class EepromHeader {
        public int wordCount;
        public int version;
        public boolean crcValid;
        public int baseOffset;
        public int size;
        public int checksum;
        public String label = "";
        public int flags;

        /**
         * Adds baseOffset to a fixed base, e.g. baseOffset 0x20 gives 0x1C30.
         */
        public int computeAddress() {
            return 0x1C10 + baseOffset;
        }
    }

    public static class SlaveInfo {
        public String type = "";
        public String orderNumber = "";
        public String description = "";
        public String vendorName = "";
        public String deviceType = "";
        public String revisionText = "";
        public String profileName = "";
        public String iconName = "";
        public String comment = "";
        public EepromInfo eeprom;
        public OptionalValue optionalOffset;
        public Range pdoRange;
        public TimeoutConfig timeouts;
        public SupportFlags supportFlags;
        public String sourceFile = "";
        public PhysicalPortMap portMap;
        public List<PortDescriptor> ports = new ArrayList<>();
        public int portCount;
        public RevisionMatch revisionMatch = RevisionMatch.NONE;

        public int revisionNumber;

        public boolean supportsCoE;
        public boolean supportsEoE;
        public boolean supportsFoE;
        public boolean supportsSoE;
        public boolean supportsVoE;
        public boolean dcSupported;
        public int pdoCount;

        /**
         * Returns 0 when there is no list or no entry with non-zero flags; because firstActive
         * only returns entries with non-zero flags, 0 always means none was found.
         */
        public int getFirstSyncManagerValue() {
            return syncManagers != null && syncManagers.firstActive() != null
                    ? syncManagers.firstActive().flags : 0;
        }

        /**
         * Uses the same test as firstActive: true as soon as any entry has non-zero flags.
         */
        public boolean hasActiveSyncManager() {
            if (syncManagers == null) return false;
            for (SyncManagerInfo sm : syncManagers.entries) {
                if (sm.hasError()) return true;
            }
            return false;
        }

        /**
         * Lists protocols in the fixed order CoE, FoE, EoE, SoE, VoE, e.g. CoE and EoE give "CoE,
         * EoE", and returns "None" when no flag is set.
         */
        public String describeProtocols() {
            List<String> items = new ArrayList<>();
            if (supportsCoE) items.add("CoE");
            if (supportsFoE) items.add("FoE");
            if (supportsEoE) items.add("EoE");
            if (supportsSoE) items.add("SoE");
            if (supportsVoE) items.add("VoE");
            return items.isEmpty() ? "None" : String.join(", ", items);
        }

        /**
         * Both methods that read this field handle it being null.
         */
        public SyncManagerList syncManagers;
    }

}
