/*
 * Turns numeric EtherCAT codes into display text: device and AL status codes, mailbox types and
 * errors, SDO, SoE and FSoE errors, link and redundancy states, data types, CoE access bits, and
 * CiA402 states and modes. Most lookups read a fixed map filled once in a static block. When the
 * key is absent they fall back to an Unknown text, often with the code in hex. The AL status
 * methods instead ask the native library through CalnovexCore and fall back to a local value when
 * the call throws or returns null. The maps are private and only filled during class
 * initialization, so afterwards every method only reads shared static state.
 */
package com.calnovex.ethercat.statics;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PrintHelper {
    private PrintHelper() {}

    // ========== 状态描述 ==========

    private static final Map<Integer, String> STATE_NAMES = new HashMap<>();
    static {
        // Keys are whole state values, and the error flag 0x10 is a key of its own. A state
        // carrying that flag together with another state, such as 0x14, therefore has no entry
        // here; formatState handles that case by splitting the bits.
        STATE_NAMES.put(0x00, "None");
        STATE_NAMES.put(0x01, "Init");
        STATE_NAMES.put(0x02, "PreOp");
        STATE_NAMES.put(0x03, "Boot");
        STATE_NAMES.put(0x04, "SafeOp");
        STATE_NAMES.put(0x08, "OP");
        STATE_NAMES.put(0x10, "Error");
    }

    /**
     * The value from getValue must match one key exactly, so combined or unlisted values give
     * "Unknown", the same text as a null state.
     */
    public static String getStateDescription(EcState state) {
        if (state == null) return "Unknown";
        String name = STATE_NAMES.get(state.getValue());
        return name != null ? name : "Unknown";
    }

    /**
     * The state is split into the error flag and the low four bits, and the flag becomes a suffix.
     * For example 0x14 gives "SafeOp+Error", 0x18 gives "OP+Error", and 0x02 gives "PreOp". Bits
     * above 0x1F are ignored.
     */
    public static String formatState(int state) {
        boolean hasError = (state & 0x10) != 0;
        int stateValue = state & 0x0F;
        String name = switch (stateValue) {
            case 0x00 -> "None";
            case 0x01 -> "Init";
            case 0x02 -> "PreOp";
            case 0x03 -> "Boot";
            case 0x04 -> "SafeOp";
            case 0x08 -> "OP";
            // Low-nibble values without a name print as two hex digits, so 0x15 gives
            // "0x05+Error".
            default -> String.format("0x%02X", stateValue);
        };
        return hasError ? name + "+Error" : name;
    }

    // ========== AL 状态码 (通过 SDK) ==========

    public static String getALStatusDescription(int code) {
        try {
            // The cast keeps only the low 16 bits, so 0x8001 reaches the native call as a negative
            // short with the same bit pattern. The Throwable catch also covers failures to load or
            // link the native library, so this method never throws and always returns text.
            Pointer ptr = CalnovexCore.INSTANCE.AL_StatusCode_GetDescription((short) code);
            if (ptr != null) {
                // JNA reads bytes up to the first NUL from offset 0 and decodes them as UTF-8.
                return ptr.getString(0, "UTF-8");
            }
        } catch (Throwable ignored) {}
        // This is reached on a null pointer or any failure. The full int is printed as at least
        // four hex digits, e.g. 0x001D gives "Unknown (0x001D)".
        return String.format("Unknown (0x%04X)", code);
    }

    /**
     * Returns exactly what getALStatusDescription returns, including its Unknown fallback.
     */
    public static String getALStatusDescriptionChinese(int code) {
        return getALStatusDescription(code);
    }

    /**
     * Also delegates unchanged to getALStatusDescription, so callers get the same single-line
     * text.
     */
    public static String getALStatusFullDescription(int code) {
        return getALStatusDescription(code);
    }

    public static int getALStatusSeverity(int code) {
        try {
            // Whatever the native call returns is passed through as is, and any failure is
            // reported as 0.
            return CalnovexCore.INSTANCE.AL_StatusCode_GetSeverity((short) code);
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getALStatusRecoveryHint(int code) {
        try {
            Pointer ptr = CalnovexCore.INSTANCE.AL_StatusCode_GetRecoveryHint((short) code);
            // A null pointer and any failure both give an empty string, so callers can treat "" as
            // no hint.
            if (ptr == null) return "";
            return ptr.getString(0, "UTF-8");
        } catch (Throwable e) {
            return "";
        }
    }

    public static boolean isALStatusVendorSpecific(int code) {
        try {
            return CalnovexCore.INSTANCE.AL_StatusCode_IsVendorSpecific((short) code) != 0;
        } catch (Throwable e) {
            // Without the native answer, the code falls back to a plain range test on the int, so
            // 0x8000 and above count as vendor specific.
            return code >= 0x8000;
        }
    }

    // ========== 冗余模式描述 ==========

    private static final String[] REDUNDANCY_MODES = {"未激活", "双向冗余", "降级(仅primary)"};

    public static String getRedundancyModeDescription(int redundantMode) {
        // Only 0, 1 and 2 index the array; any other value, such as -1 or 3, is returned as its
        // decimal text.
        if (redundantMode >= 0 && redundantMode < REDUNDANCY_MODES.length) {
            return REDUNDANCY_MODES[redundantMode];
        }
        return String.valueOf(redundantMode);
    }

    // ========== 邮箱类型描述 ==========

    private static final Map<Integer, String> MAILBOX_TYPES = new HashMap<>();
    static {
        // Keys 0x00 to 0x05 and 0x0F are listed; any other type, such as 0x06, gets "Unknown".
        MAILBOX_TYPES.put(0x00, "Error type");
        MAILBOX_TYPES.put(0x01, "ADS over EtherCAT");
        MAILBOX_TYPES.put(0x02, "Ethernet over EtherCAT");
        MAILBOX_TYPES.put(0x03, "CANopen over EtherCAT");
        MAILBOX_TYPES.put(0x04, "File over EtherCAT");
        MAILBOX_TYPES.put(0x05, "Servo over EtherCAT");
        MAILBOX_TYPES.put(0x0F, "Vendor over EtherCAT");
    }

    public static String getMailboxTypeDescription(int type) {
        String name = MAILBOX_TYPES.get(type);
        return name != null ? name : "Unknown";
    }

    // ========== SDO 错误描述 ==========

    private static final Map<Long, String> SDO_ERRORS = new HashMap<>();
    static {
        // Keys are Long, so the lookup only matches because the long parameter of
        // getSDOErrorDescription boxes to Long; an int or Integer key would never be found.
        SDO_ERRORS.put(0x00000000L, "No error");
        SDO_ERRORS.put(0x05030000L, "Toggle bit not changed");
        SDO_ERRORS.put(0x05040000L, "SDO protocol timeout");
        SDO_ERRORS.put(0x05040001L, "Client/Server command specifier not valid or unknown");
        SDO_ERRORS.put(0x05040005L, "Out of memory");
        SDO_ERRORS.put(0x06010000L, "Unsupported access to an object");
        SDO_ERRORS.put(0x06010001L, "Attempt to read to a write only object");
        SDO_ERRORS.put(0x06010002L, "Attempt to write to a read only object");
        SDO_ERRORS.put(0x06010003L, "Subindex can not be written, SI0 must be 0 for write access");
        SDO_ERRORS.put(0x06010004L, "SDO Complete access not supported for variable length objects");
        SDO_ERRORS.put(0x06010005L, "Object length exceeds mailbox size");
        SDO_ERRORS.put(0x06010006L, "Object mapped to RxPDO, SDO download blocked");
        SDO_ERRORS.put(0x06020000L, "The object does not exist in the object directory");
        SDO_ERRORS.put(0x06040041L, "The object can not be mapped into the PDO");
        SDO_ERRORS.put(0x06040042L, "The number and length of the objects to be mapped would exceed the PDO length");
        SDO_ERRORS.put(0x06040043L, "General parameter incompatibility reason");
        SDO_ERRORS.put(0x06040047L, "General internal incompatibility in the device");
        SDO_ERRORS.put(0x06060000L, "Access failed due to a hardware error");
        SDO_ERRORS.put(0x06070010L, "Data type does not match, length of service parameter does not match");
        SDO_ERRORS.put(0x06070012L, "Data type does not match, length of service parameter too high");
        SDO_ERRORS.put(0x06070013L, "Data type does not match, length of service parameter too low");
        SDO_ERRORS.put(0x06090011L, "Subindex does not exist");
        SDO_ERRORS.put(0x06090030L, "Value range of parameter exceeded (only for write access)");
        SDO_ERRORS.put(0x06090031L, "Value of parameter written too high");
        SDO_ERRORS.put(0x06090032L, "Value of parameter written too low");
        SDO_ERRORS.put(0x06090033L, "Configured module list does not match detected module list");
        SDO_ERRORS.put(0x06090036L, "Maximum value is less than minimum value");
        SDO_ERRORS.put(0x08000000L, "General error");
        SDO_ERRORS.put(0x08000020L, "Data cannot be transferred or stored to the application");
        SDO_ERRORS.put(0x08000021L, "Data cannot be transferred or stored to the application because of local control");
        SDO_ERRORS.put(0x08000022L, "Data cannot be transferred or stored to the application because of the present device state");
        SDO_ERRORS.put(0x08000023L, "Object dictionary dynamic generation fails or no object dictionary is present");
    }

    /**
     * An unlisted code is printed as eight hex digits, e.g. 0x06090034 gives "Unknown
     * (0x06090034)".
     */
    public static String getSDOErrorDescription(long errorCode) {
        String desc = SDO_ERRORS.get(errorCode);
        return desc != null ? desc : String.format("Unknown (0x%08X)", errorCode);
    }

    // ========== SoE 错误描述 ==========

    private static final Map<Integer, String> SOE_ERRORS = new HashMap<>();
    static {
        // Keys are Integer values as passed to getSoEErrorDescription.
        SOE_ERRORS.put(0x0000, "No error");
        SOE_ERRORS.put(0x1001, "No IDN");
        SOE_ERRORS.put(0x1009, "Invalid access to element 1");
        SOE_ERRORS.put(0x2001, "No Name");
        SOE_ERRORS.put(0x2002, "Name transmission too short");
        SOE_ERRORS.put(0x2003, "Name transmission too long");
        SOE_ERRORS.put(0x2004, "Name cannot be changed (read only)");
        SOE_ERRORS.put(0x2005, "Name is write-protected at this time");
        SOE_ERRORS.put(0x3002, "Attribute transmission too short");
        SOE_ERRORS.put(0x3003, "Attribute transmission too long");
        SOE_ERRORS.put(0x3004, "Attribute cannot be changed (read only)");
        SOE_ERRORS.put(0x3005, "Attribute is write-protected at this time");
        SOE_ERRORS.put(0x4001, "No units");
        SOE_ERRORS.put(0x4002, "Unit transmission too short");
        SOE_ERRORS.put(0x4003, "Unit transmission too long");
        SOE_ERRORS.put(0x4004, "Unit cannot be changed (read only)");
        SOE_ERRORS.put(0x4005, "Unit is write-protected at this time");
        SOE_ERRORS.put(0x5001, "No minimum input value");
        SOE_ERRORS.put(0x5002, "Minimum input value transmission too short");
        SOE_ERRORS.put(0x5003, "Minimum input value transmission too long");
        SOE_ERRORS.put(0x5004, "Minimum input value cannot be changed (read only)");
        SOE_ERRORS.put(0x5005, "Minimum input value is write-protected at this time");
        SOE_ERRORS.put(0x6001, "No maximum input value");
        SOE_ERRORS.put(0x6002, "Maximum input value transmission too short");
        SOE_ERRORS.put(0x6003, "Maximum input value transmission too long");
        SOE_ERRORS.put(0x6004, "Maximum input value cannot be changed (read only)");
        SOE_ERRORS.put(0x6005, "Maximum input value is write-protected at this time");
        SOE_ERRORS.put(0x7002, "Operation data transmission too short");
        SOE_ERRORS.put(0x7003, "Operation data transmission too long");
        SOE_ERRORS.put(0x7004, "Operation data cannot be changed (read only)");
        SOE_ERRORS.put(0x7005, "Operation data is write-protected at this time (state)");
        SOE_ERRORS.put(0x7006, "Operation data is smaller than the minimum input value");
        SOE_ERRORS.put(0x7007, "Operation data is greater than the maximum input value");
        SOE_ERRORS.put(0x7008, "Invalid operation data: Configured IDN will not be supported");
        SOE_ERRORS.put(0x7009, "Operation data write protected by a password");
        SOE_ERRORS.put(0x700A, "Operation data is write protected, it is configured cyclically");
        SOE_ERRORS.put(0x700B, "Invalid indirect addressing");
        SOE_ERRORS.put(0x700C, "Operation data is write protected, due to other settings");
        SOE_ERRORS.put(0x700D, "Reserved");
        SOE_ERRORS.put(0x7010, "Procedure command already active");
        SOE_ERRORS.put(0x7011, "Procedure command not interruptible");
        SOE_ERRORS.put(0x7012, "Procedure command at this time not executable (state)");
        SOE_ERRORS.put(0x7013, "Procedure command not executable (invalid or false parameters)");
        SOE_ERRORS.put(0x7014, "No data state");
        SOE_ERRORS.put(0x8001, "No default value");
        SOE_ERRORS.put(0x8002, "Default value transmission too long");
        SOE_ERRORS.put(0x8004, "Default value cannot be changed, read only");
        SOE_ERRORS.put(0x800A, "Invalid drive number");
        SOE_ERRORS.put(0x800B, "General error");
        SOE_ERRORS.put(0x800C, "No element addressed");
    }

    /**
     * An unlisted code falls back to four hex digits, e.g. 0x7015 gives "Unknown (0x7015)".
     */
    public static String getSoEErrorDescription(int errorCode) {
        String desc = SOE_ERRORS.get(errorCode);
        return desc != null ? desc : String.format("Unknown (0x%04X)", errorCode);
    }

    // ========== Mailbox 错误描述 ==========

    private static final Map<Integer, String> MAILBOX_ERRORS = new HashMap<>();
    static {
        // Keys are consecutive from 0x0000 to 0x0008.
        MAILBOX_ERRORS.put(0x0000, "No error");
        MAILBOX_ERRORS.put(0x0001, "Syntax of 6 octet Mailbox Header is wrong");
        MAILBOX_ERRORS.put(0x0002, "The mailbox protocol is not supported");
        MAILBOX_ERRORS.put(0x0003, "Channel Field contains wrong value");
        MAILBOX_ERRORS.put(0x0004, "The service is not supported");
        MAILBOX_ERRORS.put(0x0005, "Invalid mailbox header");
        MAILBOX_ERRORS.put(0x0006, "Length of received mailbox data is too short");
        MAILBOX_ERRORS.put(0x0007, "No more memory in slave");
        MAILBOX_ERRORS.put(0x0008, "The length of data is inconsistent");
    }

    public static String getMailboxErrorDescription(int errorCode) {
        String desc = MAILBOX_ERRORS.get(errorCode);
        // Codes past the listed range, e.g. 9, give "Unknown (0x0009)".
        return desc != null ? desc : String.format("Unknown (0x%04X)", errorCode);
    }

    // ========== 链路状态描述 ==========

    private static final Map<Integer, String> EC_LINK_STATES = new HashMap<>();
    static {
        // Value 2 is not a key, so it gives "Unknown" like any other unlisted value.
        EC_LINK_STATES.put(0, "Disconnected");
        EC_LINK_STATES.put(1, "Connected");
        EC_LINK_STATES.put(3, "Primary Only");
        EC_LINK_STATES.put(4, "Secondary Only");
    }

    public static String getEcLinkStateDescription(int state) {
        String desc = EC_LINK_STATES.get(state);
        return desc != null ? desc : "Unknown";
    }

    // ========== EtherCAT 数据类型描述 ==========

    private static final Map<Integer, String> EC_DATA_TYPES = new HashMap<>();
    /**
     * This map holds the same keys as EC_DATA_TYPES with shorter names. Several types share a
     * name: 0x09 and 0x0B both give "string", and 0x0A and 0x0F both give "byte[]".
     */
    private static final Map<Integer, String> COMMON_TYPE_NAMES = new HashMap<>();
    static {
        // EtherCAT 数据类型
        EC_DATA_TYPES.put(0x01, "Boolean");
        // Keys skip 0x0E, 0x17 and 0x1C to 0x2F, so those values give "Unknown".
        EC_DATA_TYPES.put(0x02, "Integer8");
        EC_DATA_TYPES.put(0x03, "Integer16");
        EC_DATA_TYPES.put(0x04, "Integer32");
        EC_DATA_TYPES.put(0x05, "Unsigned8");
        EC_DATA_TYPES.put(0x06, "Unsigned16");
        EC_DATA_TYPES.put(0x07, "Unsigned32");
        EC_DATA_TYPES.put(0x08, "Real32");
        EC_DATA_TYPES.put(0x09, "VisibleString");
        EC_DATA_TYPES.put(0x0A, "OctetString");
        EC_DATA_TYPES.put(0x0B, "UnicodeString");
        EC_DATA_TYPES.put(0x0C, "TimeOfDay");
        EC_DATA_TYPES.put(0x0D, "TimeDifference");
        EC_DATA_TYPES.put(0x0F, "Domain");
        EC_DATA_TYPES.put(0x10, "Integer24");
        EC_DATA_TYPES.put(0x11, "Real64");
        EC_DATA_TYPES.put(0x12, "Integer40");
        EC_DATA_TYPES.put(0x13, "Integer48");
        EC_DATA_TYPES.put(0x14, "Integer56");
        EC_DATA_TYPES.put(0x15, "Integer64");
        EC_DATA_TYPES.put(0x16, "Unsigned24");
        EC_DATA_TYPES.put(0x18, "Unsigned40");
        EC_DATA_TYPES.put(0x19, "Unsigned48");
        EC_DATA_TYPES.put(0x1A, "Unsigned56");
        EC_DATA_TYPES.put(0x1B, "Unsigned64");
        EC_DATA_TYPES.put(0x30, "Bit1");
        EC_DATA_TYPES.put(0x31, "Bit2");
        EC_DATA_TYPES.put(0x32, "Bit3");
        EC_DATA_TYPES.put(0x33, "Bit4");
        EC_DATA_TYPES.put(0x34, "Bit5");
        EC_DATA_TYPES.put(0x35, "Bit6");
        EC_DATA_TYPES.put(0x36, "Bit7");
        EC_DATA_TYPES.put(0x37, "Bit8");

        // 简短类型名称
        COMMON_TYPE_NAMES.put(0x01, "bool");
        COMMON_TYPE_NAMES.put(0x02, "int8");
        COMMON_TYPE_NAMES.put(0x03, "int16");
        COMMON_TYPE_NAMES.put(0x04, "int32");
        COMMON_TYPE_NAMES.put(0x05, "uint8");
        COMMON_TYPE_NAMES.put(0x06, "uint16");
        COMMON_TYPE_NAMES.put(0x07, "uint32");
        COMMON_TYPE_NAMES.put(0x08, "float");
        COMMON_TYPE_NAMES.put(0x09, "string");
        COMMON_TYPE_NAMES.put(0x0A, "byte[]");
        COMMON_TYPE_NAMES.put(0x0B, "string");
        COMMON_TYPE_NAMES.put(0x0C, "datetime");
        COMMON_TYPE_NAMES.put(0x0D, "timespan");
        COMMON_TYPE_NAMES.put(0x0F, "byte[]");
        COMMON_TYPE_NAMES.put(0x10, "int24");
        COMMON_TYPE_NAMES.put(0x11, "double");
        COMMON_TYPE_NAMES.put(0x12, "int40");
        COMMON_TYPE_NAMES.put(0x13, "int48");
        COMMON_TYPE_NAMES.put(0x14, "int56");
        COMMON_TYPE_NAMES.put(0x15, "int64");
        COMMON_TYPE_NAMES.put(0x16, "uint24");
        COMMON_TYPE_NAMES.put(0x18, "uint40");
        COMMON_TYPE_NAMES.put(0x19, "uint48");
        COMMON_TYPE_NAMES.put(0x1A, "uint56");
        COMMON_TYPE_NAMES.put(0x1B, "uint64");
        COMMON_TYPE_NAMES.put(0x30, "bit1");
        COMMON_TYPE_NAMES.put(0x31, "bit2");
        COMMON_TYPE_NAMES.put(0x32, "bit3");
        COMMON_TYPE_NAMES.put(0x33, "bit4");
        COMMON_TYPE_NAMES.put(0x34, "bit5");
        COMMON_TYPE_NAMES.put(0x35, "bit6");
        COMMON_TYPE_NAMES.put(0x36, "bit7");
        COMMON_TYPE_NAMES.put(0x37, "bit8");
    }

    public static String getEcDataTypeDescription(int dataType) {
        String desc = EC_DATA_TYPES.get(dataType);
        return desc != null ? desc : "Unknown";
    }

    /**
     * The short name is tried first, then the long name from getEcDataTypeDescription. Because
     * both maps currently hold the same keys, the fallback only ever yields "Unknown"; a key added
     * to EC_DATA_TYPES alone would surface its long name here.
     */
    public static String getCommonTypeName(int dataType) {
        String name = COMMON_TYPE_NAMES.get(dataType);
        return name != null ? name : getEcDataTypeDescription(dataType);
    }

    // ========== CoE 对象访问权限描述 ==========

    public static String getCoEObjectAccessDescription(int access) {
        // The result is always six characters: a read and a write position for each of PreOp,
        // SafeOp and OP. Read bits are 0x01, 0x02 and 0x04, and write bits are 0x08, 0x10 and
        // 0x20. For example 0x3F gives "RWRWRW", 0x07 gives "R_R_R_", and 0x09 gives "RW____".
        // Bits above 0x20 are ignored.
        StringBuilder sb = new StringBuilder();
        sb.append((access & 0x01) != 0 ? 'R' : '_');  // PREOP Read
        sb.append((access & 0x08) != 0 ? 'W' : '_');  // PREOP Write
        sb.append((access & 0x02) != 0 ? 'R' : '_');  // SAFEOP Read
        sb.append((access & 0x10) != 0 ? 'W' : '_');  // SAFEOP Write
        sb.append((access & 0x04) != 0 ? 'R' : '_');  // OP Read
        sb.append((access & 0x20) != 0 ? 'W' : '_');  // OP Write
        return sb.toString();
    }

    public static String getAccessDescriptionChinese(int access) {
        // A single read bit in 0x07 or a single write bit in 0x38 is enough to count as readable
        // or writable.
        boolean canRead = (access & 0x07) != 0;
        boolean canWrite = (access & 0x38) != 0;

        // Only the write states are listed, in PreOP, SafeOP, OP order; read states are not named
        // in the result.
        List<String> writeConditions = new ArrayList<>();
        if ((access & 0x08) != 0) writeConditions.add("PreOP");
        if ((access & 0x10) != 0) writeConditions.add("SafeOP");
        if ((access & 0x20) != 0) writeConditions.add("OP");

        // For example 0x0F is readable and writable in PreOP only, so it gives "读写(PreOP可写)". 0x07
        // gives "只读", 0x20 gives "只写(OP可写)", and 0 gives "无权限".
        if (canRead && canWrite) {
            return "读写(" + String.join(",", writeConditions) + "可写)";
        } else if (canRead) {
            return "只读";
        } else if (canWrite) {
            return "只写(" + String.join(",", writeConditions) + "可写)";
        } else {
            return "无权限";
        }
    }

    /**
     * Uses the same write bits as getAccessDescriptionChinese but joins with slashes. For example
     * 0x30 gives "写入条件: SafeOP/OP", and any value without a write bit gives "不可写入".
     */
    public static String getWriteConditionDescription(int access) {
        List<String> conditions = new ArrayList<>();
        if ((access & 0x08) != 0) conditions.add("PreOP");
        if ((access & 0x10) != 0) conditions.add("SafeOP");
        if ((access & 0x20) != 0) conditions.add("OP");
        return conditions.isEmpty() ? "不可写入" : "写入条件: " + String.join("/", conditions);
    }

    // ========== CiA402 状态描述 ==========

    private static final int FLAG_1 = 0x0001;
    private static final int FLAG_2 = 0x0002;
    private static final int FLAG_4 = 0x0004;
    private static final int FLAG_8 = 0x0008;
    private static final int FLAG_16 = 0x0010;
    private static final int FLAG_32 = 0x0020;

    private static final Map<Integer, String> CIA402_STATES = new HashMap<>();
    static {
        // Keys are consecutive from 0 to 7.
        CIA402_STATES.put(0, "未就绪 (Not Ready to Switch On)");
        CIA402_STATES.put(1, "开关禁用 (Switch On Disabled)");
        CIA402_STATES.put(2, "准备就绪 (Ready to Switch On)");
        CIA402_STATES.put(3, "已开关 (Switched On)");
        CIA402_STATES.put(4, "已使能 (Operation Enabled)");
        CIA402_STATES.put(5, "快速停止 (Quick Stop Active)");
        CIA402_STATES.put(6, "故障反应 (Fault Reaction Active)");
        CIA402_STATES.put(7, "故障 (Fault)");
    }

    /**
     * An unlisted state is shown in decimal, e.g. 8 gives "Unknown (8)".
     */
    public static String getCiA402StateDescription(int state) {
        String desc = CIA402_STATES.get(state);
        return desc != null ? desc : "Unknown (" + state + ")";
    }

    // ========== CiA402 模式描述 ==========

    private static final Map<Integer, String> CIA402_MODES = new HashMap<>();
    static {
        // Keys are -1, 1 to 4 and 6 to 10; 0 and 5 are not listed.
        CIA402_MODES.put(-1, "无 (No mode)");
        CIA402_MODES.put(1, "轮廓位置 (Profile Position)");
        CIA402_MODES.put(2, "速度 (Velocity)");
        CIA402_MODES.put(3, "轮廓速度 (Profile Velocity)");
        CIA402_MODES.put(4, "轮廓转矩 (Profile Torque)");
        CIA402_MODES.put(6, "原点回归 (Homing)");
        CIA402_MODES.put(7, "插补位置 (Interpolated Position)");
        CIA402_MODES.put(8, "循环同步位置 (CSP)");
        CIA402_MODES.put(9, "循环同步速度 (CSV)");
        CIA402_MODES.put(10, "循环同步转矩 (CST)");
    }

    /**
     * An unlisted mode, e.g. 0, gives "未知模式 (0)" in decimal.
     */
    public static String getCiA402ModeDescription(int mode) {
        String desc = CIA402_MODES.get(mode);
        return desc != null ? desc : "未知模式 (" + mode + ")";
    }

    // ========== FSoE 状态描述 ==========

    private static final Map<Integer, String> FSOE_STATES = new HashMap<>();
    private static final Map<Integer, String> FSOE_STATES_CN = new HashMap<>();
    static {
        // The English and Chinese maps hold the same six keys, 0x0100 to 0x0105, and must be kept
        // in step.
        FSOE_STATES.put(0x0100, "Reset");
        FSOE_STATES.put(0x0101, "Session");
        FSOE_STATES.put(0x0102, "Connection");
        FSOE_STATES.put(0x0103, "Parameter");
        FSOE_STATES.put(0x0104, "Data");
        FSOE_STATES.put(0x0105, "Failsafe");

        FSOE_STATES_CN.put(0x0100, "初始/重置状态");
        FSOE_STATES_CN.put(0x0101, "会话建立");
        FSOE_STATES_CN.put(0x0102, "连接建立");
        FSOE_STATES_CN.put(0x0103, "参数下载");
        FSOE_STATES_CN.put(0x0104, "数据交换");
        FSOE_STATES_CN.put(0x0105, "失效安全");
    }

    /**
     * The English fallback prints the state in decimal, so 0x0106 gives "Unknown (262)".
     */
    public static String getFSoEStateDescription(int state) {
        String desc = FSOE_STATES.get(state);
        return desc != null ? desc : "Unknown (" + state + ")";
    }

    /**
     * The Chinese fallback prints the state in hex, so 0x0106 gives "未知状态 (0x0106)".
     */
    public static String getFSoEStateDescriptionChinese(int state) {
        String desc = FSOE_STATES_CN.get(state);
        return desc != null ? desc : String.format("未知状态 (0x%04X)", state);
    }

    /**
     * FSOE_ERRORS_CN is declared below this method. That still works because class initialization
     * runs every static block before a caller outside the class can invoke a static method.
     */
    public static String getFSoEErrorDescription(int errorCode) {
        String desc = FSOE_ERRORS_CN.get(errorCode);
        return desc != null ? desc : String.format("未知错误 (0x%04X)", errorCode);
    }

    /**
     * Reads the English map, which has the same keys as the Chinese one, and uses the same hex
     * fallback format.
     */
    public static String getFSoEErrorDescriptionEn(int errorCode) {
        String desc = FSOE_ERRORS_EN.get(errorCode);
        return desc != null ? desc : String.format("Unknown (0x%04X)", errorCode);
    }

    /**
     * Both error maps hold the keys 0x0000 to 0x000D and 0x0100 to 0x0102 with matching meanings;
     * a code added to one should be added to the other.
     */
    private static final Map<Integer, String> FSOE_ERRORS_CN = new HashMap<>();
    private static final Map<Integer, String> FSOE_ERRORS_EN = new HashMap<>();
    static {
        FSOE_ERRORS_CN.put(0x0000, "无错误");
        FSOE_ERRORS_CN.put(0x0001, "错误的命令");
        FSOE_ERRORS_CN.put(0x0002, "未知命令");
        FSOE_ERRORS_CN.put(0x0003, "连接ID不匹配");
        FSOE_ERRORS_CN.put(0x0004, "CRC校验失败");
        FSOE_ERRORS_CN.put(0x0005, "看门狗超时");
        FSOE_ERRORS_CN.put(0x0006, "错误的FSoE地址");
        FSOE_ERRORS_CN.put(0x0007, "无效数据");
        FSOE_ERRORS_CN.put(0x0008, "通信参数长度错误");
        FSOE_ERRORS_CN.put(0x0009, "通信参数错误");
        FSOE_ERRORS_CN.put(0x000A, "应用参数长度错误");
        FSOE_ERRORS_CN.put(0x000B, "应用参数错误");
        FSOE_ERRORS_CN.put(0x000C, "意外的会话命令");
        FSOE_ERRORS_CN.put(0x000D, "收到失效安全数据");
        FSOE_ERRORS_CN.put(0x0100, "FSoE未初始化");
        FSOE_ERRORS_CN.put(0x0101, "达到最大连接数");
        FSOE_ERRORS_CN.put(0x0102, "无效状态转换");

        FSOE_ERRORS_EN.put(0x0000, "No error");
        FSOE_ERRORS_EN.put(0x0001, "Wrong command");
        FSOE_ERRORS_EN.put(0x0002, "Unknown command");
        FSOE_ERRORS_EN.put(0x0003, "Wrong connection ID");
        FSOE_ERRORS_EN.put(0x0004, "CRC error");
        FSOE_ERRORS_EN.put(0x0005, "Watchdog timeout");
        FSOE_ERRORS_EN.put(0x0006, "Wrong FSoE address");
        FSOE_ERRORS_EN.put(0x0007, "Wrong data");
        FSOE_ERRORS_EN.put(0x0008, "Communication parameter length error");
        FSOE_ERRORS_EN.put(0x0009, "Communication parameter error");
        FSOE_ERRORS_EN.put(0x000A, "Application parameter length error");
        FSOE_ERRORS_EN.put(0x000B, "Application parameter error");
        FSOE_ERRORS_EN.put(0x000C, "Unexpected session command");
        FSOE_ERRORS_EN.put(0x000D, "Failsafe data received");
        FSOE_ERRORS_EN.put(0x0100, "FSoE not initialized");
        FSOE_ERRORS_EN.put(0x0101, "Maximum connections reached");
        FSOE_ERRORS_EN.put(0x0102, "Invalid state transition");
    }
}
