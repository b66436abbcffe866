/*
 * Bridges a native ESI device-description library into Java. Static wrappers fetch a lazily loaded
 * JNA binding, make one native call per query, and copy the out-parameters or buffers into small
 * Java holder classes. A device is addressed in one of two ways: by a global loaded index across
 * all loaded files, or by a file path plus a per-file index. findLoadedFileInfo and matchDevice
 * translate between the two. Every wrapper catches Throwable, logs it, and returns an empty list,
 * null, -1, 0 or "" instead of throwing. buildEsiDevice chains most of the single queries to fill
 * one SlaveInfo.
 */
package com.calnovex.ethercat.internal;

import com.calnovex.ethercat.internal.EsiModel.AddressRange;
import com.calnovex.ethercat.internal.EsiModel.EepromInfo;
import com.calnovex.ethercat.internal.EsiParser.OptionalValue;
import com.calnovex.ethercat.internal.EsiParser.PhysicalPortMap;
import com.calnovex.ethercat.internal.EsiModel.PortDescriptor;
import com.calnovex.ethercat.internal.EsiParser.RevisionMatch;
import com.calnovex.ethercat.internal.EsiModel.SlaveInfo;
import com.calnovex.ethercat.internal.EsiModel.SupportFlags;
import com.calnovex.ethercat.internal.EsiModel.SyncManagerInfo;
import com.calnovex.ethercat.internal.EsiModel.SyncManagerList;
import com.calnovex.ethercat.internal.EsiModel.TimeoutConfig;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.EsiDeclareState;
import com.calnovex.ethercat.master.EsiDeclareU16;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Calnovex.Core EcEsi_* 原生 ESI 解析能力的 Java 桥接层。
 *
 * <p>依赖私有结构体的查询在调用原生 ABI 前先做结构体大小与字段偏移的一致性校验；
 * 不一致时返回空结果并记录日志，避免镜像结构错位导致的原生崩溃。
 * 链接方式为显式 JNA 加载 Calnovex.Core 导出的 EcEsi_* 符号，原生库或符号缺失时返回安全默认值。
 */
@Deprecated(forRemoval = false)
public final class EsiNative {

    /** {@code EcEsi_GetLoadedDeviceText} 的文本字段号。 */
    public static final int FIELD_DEVICE_NAME = 0;
    public static final int FIELD_GROUP_TYPE = 1;
    public static final int FIELD_IMAGE = 2;
    public static final int FIELD_DESCRIPTION = 3;
    public static final int FIELD_HARDWARE_VERSION = 4;
    public static final int FIELD_SOFTWARE_VERSION = 5;
    public static final int FIELD_PORT_DESCRIPTION = 6;
    public static final int FIELD_EEPROM_DESCRIPTION = 7;
    public static final int FIELD_PHYSICS = 8;
    public static final int FIELD_OP_WR_SYS = 9;
    public static final int FIELD_CHECK_REVISION = 10;

    /** PDO 方向。 */
    public static final int PDO_DIRECTION_RX = 0;
    /**
     * Direction values are forwarded unchanged as the type or direction integer of the PDO
     * queries, with no range check on the Java side.
     */
    public static final int PDO_DIRECTION_TX = 1;

    /**
     * The class holds only static members and nested types, so it is never instantiated.
     */
    private EsiNative() {
    }

    /**
     * Set once ensureLayoutVerified has run checkStructLayouts. It is volatile so the unlocked
     * fast-path read sees the value published inside the lock.
     */
    private static volatile boolean layoutChecked;
    /**
     * Written before layoutChecked, so any thread that sees layoutChecked as true also sees the
     * final verdict here.
     */
    private static volatile boolean layoutConsistent = true;

    /**
     * 待校验的结构体字段偏移条目：{@code EcEsi_*} 镜像结构体在原生 ABI 中的大小
     * 与一组关键字段偏移，Java 侧镜像结构体内存布局与这些值一致才启用相关能力。
     */
    private static final int INIT_CMD_SIZE = 408;
    /**
     * Two 4-byte ints fill bytes 0..7, so index sits at 8. Seven single bytes at 10..16 plus three
     * reserved bytes bring data_len to 20. The 256-byte data spans 24..279 and the 128-byte
     * comment spans 280..407, giving the 408-byte total.
     */
    private static final int INIT_CMD_INDEX_OFFSET = 8;
    private static final int INIT_CMD_DATA_LEN_OFFSET = 20;
    private static final int INIT_CMD_DATA_OFFSET = 24;
    private static final int INIT_CMD_COMMENT_OFFSET = 280;

    /**
     * Ints at 0 and 4, the index short at 8, two bytes at 10 and 11, bit_len at 12. Then a 64-byte
     * name at 16..79 and a 32-byte type name at 80..111, for 112 bytes in all.
     */
    private static final int PDO_ENTRY_SIZE = 112;
    private static final int PDO_ENTRY_INDEX_OFFSET = 8;
    private static final int PDO_ENTRY_BIT_LEN_OFFSET = 12;
    private static final int PDO_ENTRY_NAME_OFFSET = 16;
    private static final int PDO_ENTRY_TYPE_NAME_OFFSET = 80;

    /**
     * After the index, bit_size and data_type shorts (8..13) and four bytes (14..17), two padding
     * bytes align entry_count to 20. Name and type name sit at 24 and 88, and default_len at 152
     * with two bytes after it. Then default_string at 156..219, default_value at 220..243 and
     * default_data at 244..307, totalling 308.
     */
    private static final int OD_OBJECT_SIZE = 308;
    private static final int OD_OBJECT_INDEX_OFFSET = 8;
    private static final int OD_OBJECT_ENTRY_COUNT_OFFSET = 20;
    private static final int OD_OBJECT_NAME_OFFSET = 24;
    private static final int OD_OBJECT_TYPE_NAME_OFFSET = 88;
    private static final int OD_OBJECT_DEFAULT_LEN_OFFSET = 152;
    private static final int OD_OBJECT_DEFAULT_STRING_OFFSET = 156;
    private static final int OD_OBJECT_DEFAULT_VALUE_OFFSET = 220;
    private static final int OD_OBJECT_DEFAULT_DATA_OFFSET = 244;

    /**
     * Four shorts fill 8..15, access and pdo_mapping 16..17, default_len 18, then one byte plus
     * three reserved bytes reach 24. Name, type name, default data and default string start at 24,
     * 88, 152 and 216, and the 24-byte default value ends at 303, totalling 304.
     */
    private static final int OD_ENTRY_SIZE = 304;
    private static final int OD_ENTRY_SUB_INDEX_OFFSET = 8;
    private static final int OD_ENTRY_DEFAULT_LEN_OFFSET = 18;
    private static final int OD_ENTRY_NAME_OFFSET = 24;
    private static final int OD_ENTRY_TYPE_NAME_OFFSET = 88;
    private static final int OD_ENTRY_DEFAULT_DATA_OFFSET = 152;
    private static final int OD_ENTRY_DEFAULT_STRING_OFFSET = 216;
    private static final int OD_ENTRY_DEFAULT_VALUE_OFFSET = 280;

    /**
     * 比对 Java 镜像结构体的实际内存布局与上述 ABI 常量，返回偏移/大小不一致条目列表。
     * 空列表表示镜像与原生 ABI 一致，可安全启用依赖私有结构体的能力。
     */
    public static List<String> checkStructLayouts() {
        // One text line is collected per mismatch. The checks run in a fixed order, so a report
        // lists the structures in the same sequence every time.
        List<String> issues = new ArrayList<>();

        // A fresh instance is enough here, because JNA computes size and field offsets from the
        // declared field order, types and array lengths, not from any native data.
        EsiInitCmd initCmd = new EsiInitCmd();
        reportLayoutMismatch(issues, "ec_esi_init_cmd_t", initCmd.size(), INIT_CMD_SIZE);
        reportLayoutMismatch(issues, "ec_esi_init_cmd_t.index", initCmd.offsetOf("index"), INIT_CMD_INDEX_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_init_cmd_t.data_len", initCmd.offsetOf("data_len"), INIT_CMD_DATA_LEN_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_init_cmd_t.data", initCmd.offsetOf("data"), INIT_CMD_DATA_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_init_cmd_t.comment", initCmd.offsetOf("comment"), INIT_CMD_COMMENT_OFFSET);

        EsiPdoEntry pdoEntry = new EsiPdoEntry();
        reportLayoutMismatch(issues, "ec_esi_pdo_entry_t", pdoEntry.size(), PDO_ENTRY_SIZE);
        reportLayoutMismatch(issues, "ec_esi_pdo_entry_t.index", pdoEntry.offsetOf("index"), PDO_ENTRY_INDEX_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_pdo_entry_t.bit_len", pdoEntry.offsetOf("bit_len"), PDO_ENTRY_BIT_LEN_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_pdo_entry_t.name", pdoEntry.offsetOf("name"), PDO_ENTRY_NAME_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_pdo_entry_t.type_name", pdoEntry.offsetOf("type_name"), PDO_ENTRY_TYPE_NAME_OFFSET);

        EsiOdObject odObject = new EsiOdObject();
        reportLayoutMismatch(issues, "ec_esi_od_object_t", odObject.size(), OD_OBJECT_SIZE);
        reportLayoutMismatch(issues, "ec_esi_od_object_t.index", odObject.offsetOf("index"), OD_OBJECT_INDEX_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_object_t.entry_count", odObject.offsetOf("entry_count"), OD_OBJECT_ENTRY_COUNT_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_object_t.name", odObject.offsetOf("name"), OD_OBJECT_NAME_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_object_t.type_name", odObject.offsetOf("type_name"), OD_OBJECT_TYPE_NAME_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_object_t.default_len", odObject.offsetOf("default_len"), OD_OBJECT_DEFAULT_LEN_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_object_t.default_string", odObject.offsetOf("default_string"), OD_OBJECT_DEFAULT_STRING_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_object_t.default_value", odObject.offsetOf("default_value"), OD_OBJECT_DEFAULT_VALUE_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_object_t.default_data", odObject.offsetOf("default_data"), OD_OBJECT_DEFAULT_DATA_OFFSET);

        EsiOdEntry odEntry = new EsiOdEntry();
        reportLayoutMismatch(issues, "ec_esi_od_entry_t", odEntry.size(), OD_ENTRY_SIZE);
        reportLayoutMismatch(issues, "ec_esi_od_entry_t.sub_index", odEntry.offsetOf("sub_index"), OD_ENTRY_SUB_INDEX_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_entry_t.default_len", odEntry.offsetOf("default_len"), OD_ENTRY_DEFAULT_LEN_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_entry_t.name", odEntry.offsetOf("name"), OD_ENTRY_NAME_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_entry_t.type_name", odEntry.offsetOf("type_name"), OD_ENTRY_TYPE_NAME_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_entry_t.default_data", odEntry.offsetOf("default_data"), OD_ENTRY_DEFAULT_DATA_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_entry_t.default_string", odEntry.offsetOf("default_string"), OD_ENTRY_DEFAULT_STRING_OFFSET);
        reportLayoutMismatch(issues, "ec_esi_od_entry_t.default_value", odEntry.offsetOf("default_value"), OD_ENTRY_DEFAULT_VALUE_OFFSET);

        return issues;
    }

    /**
     * Appends a line only when the two values differ. For example, a mirror size of 404 against
     * 408 yields "ec_esi_init_cmd_t: mirror=404 native=408".
     */
    private static void reportLayoutMismatch(List<String> issues, String name, int mirror, int nativeSize) {
        if (mirror != nativeSize) {
            issues.add(name + ": mirror=" + mirror + " native=" + nativeSize);
        }
    }

    /**
     * 首次调用时校验一次结构体布局，返回镜像是否与原生 ABI 一致。
     */
    private static boolean ensureLayoutVerified() {
        // Double-checked locking. The outer test skips the lock once the check has run; the inner
        // test stops two racing first callers from both running the check and logging.
        if (!layoutChecked) {
            synchronized (EsiNative.class) {
                if (!layoutChecked) {
                    List<String> issues = checkStructLayouts();
                    layoutConsistent = issues.isEmpty();
                    layoutChecked = true;
                    // The mismatch is logged only on the verifying call. Later calls return the
                    // cached false without logging again.
                    if (!layoutConsistent) {
                        logNativeMessage(LogManager.LogCategory.ERROR,
                                "ESI 结构体镜像与 native ABI 不一致, 结构体查询已停用: " + issues);
                    }
                }
            }
        }
        return layoutConsistent;
    }

    /**
     * JNA binds each method to the native export of the same name. By-reference parameters and
     * byte arrays receive the output the library writes.
     */
    public interface Lib extends Library {
        /**
         * 字符串参数与结果统一按 UTF-8 编解码。
         */
        Map<String, Object> OPTIONS = Collections.singletonMap(OPTION_STRING_ENCODING, "UTF-8");

        /**
         * Native.load runs when this interface is first initialized. If it throws, the access in
         * loadNativeLib fails and is caught there, and no retry follows because
         * nativeLoadAttempted is already set.
         */
        Lib INSTANCE = Native.load("Calnovex.Core", Lib.class, OPTIONS);

        /**
         * Takes one file path; loadFile returns its int result unchanged.
         */
        int D_1615(String path);

        /**
         * Takes a directory path; loadDirectory returns its int result unchanged.
         */
        int D_1616(String path);

        void D_1617();

        int D_1618();

        /**
         * Fills the vendor, product, revision and flag outputs and writes a zero-terminated name
         * into the caller's array of the given length. getLoadedDeviceInfo uses the outputs only
         * when it returns 0.
         */
        int D_1874(int fileDeviceIndex, IntByReference vendorId, IntByReference productCode, IntByReference revision, byte[] name, int nameLen, IntByReference flags);

        /**
         * findLoadedDevice passes -1 here as the revision wildcard and reads outIndex only when
         * the call returns 0.
         */
        int D_1875(int vendorId, int productCode, int revision, IntByReference outIndex);

        /**
         * getLoadedDeviceText passes index 0. It treats a non-negative result as the full text
         * length in bytes, which may exceed the buffer it supplied.
         */
        int D_1876(int fileDeviceIndex, int field, int index, byte[] buf, int len);

        /**
         * Each flag output is read as supported when nonzero, and only after a 0 return.
         */
        int D_1878(int fileDeviceIndex, IntByReference foe, IntByReference eoe, IntByReference coe, IntByReference soe, IntByReference voe, IntByReference aoe);

        /**
         * getDeviceEeprom calls this twice. First with a null buffer and length 0 to learn the
         * required length from the last argument, then with a buffer to receive the text.
         */
        int D_1781(String path, int fileDeviceIndex, IntByReference size, byte[] eepromBuf, int bufLen, IntByReference size2);

        int D_1782(String path, int fileDeviceIndex, ShortByReference bootRxMailbox, ShortByReference bootRxSize, ShortByReference bootTxMailbox, ShortByReference bootTxSize);

        int D_1783(String path, int fileDeviceIndex, IntByReference electrical);

        /**
         * Called with portIndex 0, 1, 2… until it returns nonzero, which ends the port list.
         */
        int D_1784(String path, int fileDeviceIndex, int portIndex, byte[] name, int nameLen, byte[] link, int linkLen);

        /**
         * getDevicePdoDetails passes null for the three short arrays and 0 for the last argument,
         * so only the scalar outputs and the name are requested.
         */
        int D_1785(String path, int fileDeviceIndex, int type, int index, ShortByReference pdoIndex, byte[] name, int nameLen, IntByReference fixed, IntByReference mandatory, ByteByReference smIndex, IntByReference entryCount, short[] reserved1, short[] reserved2, short[] reserved3, int reserved);

        int D_1786(String path, int fileDeviceIndex, IntByReference sdo, IntByReference sdoInfo, IntByReference pdoAssign, IntByReference pdoConfig, IntByReference uploadStart, IntByReference sdoTimeout, IntByReference sdoFlags);

        int D_2036(short masterIndex, short slaveIndex, IntByReference sdo, IntByReference sdoInfo, IntByReference pdoAssign, IntByReference pdoConfig, IntByReference uploadStart, IntByReference sdoTimeout, IntByReference sdoFlags);

        /**
         * Cycle times and shifts come back as 64-bit values. hasSync1 is read as true when
         * nonzero.
         */
        int D_1787(String path, int fileDeviceIndex, int modeIndex, IntByReference dcMode, LongByReference cycleTime0, IntByReference sync0Type, LongByReference shift0, LongByReference cycleTime1, IntByReference sync1Type, LongByReference shift1, IntByReference hasSync1);

        /**
         * Enumerated by index until a nonzero return, like the port query.
         */
        int D_1788(String path, int fileDeviceIndex, int index, byte[] name, int nameLen, ShortByReference startAddress, ShortByReference smLength, ByteByReference smControl, IntByReference smEnabled, ShortByReference smType, ShortByReference smFlags);

        int D_1879(int fileDeviceIndex, IntByReference count);

        /**
         * The structure is passed by reference. JNA writes its fields to native memory before the
         * call and reads them back afterwards, which carries the preset size in and the record
         * out.
         */
        int D_1880(int fileDeviceIndex, int index, EsiInitCmd item);

        /**
         * With a null buffer and count 0 it reports the entry count in the last argument. With a
         * buffer it fills consecutive structures, and the caller decodes as many as the return
         * value says.
         */
        int D_1881(int fileDeviceIndex, int type, short pdoIndex, Pointer buf, int bufEntryCount, IntByReference entryCount);

        /**
         * Same probe-then-fill pattern as the PDO entry query, but it fills a short array of
         * excluded PDO indices and reports the written count in outCount.
         */
        int D_1882(int fileDeviceIndex, int type, short pdoIndex, short[] excludes, int excludeCount, IntByReference outCount);

        int D_1883(int fileDeviceIndex, IntByReference count);

        /**
         * Fills one OD object structure per index. getLoadedDeviceOdObjects keeps only indices
         * where it returns 0.
         */
        int D_1884(int fileDeviceIndex, int index, EsiOdObject outObject);

        /**
         * Reports the sub-entry count of one object. A nonzero result leaves the entry list empty.
         */
        int D_1886(int fileDeviceIndex, short objectIndex, IntByReference entryCount);

        /**
         * Fills up to capacity OD entry structures, and the caller decodes as many as the return
         * value says.
         */
        int D_1887(int fileDeviceIndex, short objectIndex, Pointer buf, int capacity, IntByReference outCount);

        /**
         * Reports how many files are loaded. findLoadedFileInfo walks file positions from 0 up to
         * that count.
         */
        int D_1890(IntByReference loadedCount);

        /**
         * Writes the file path as zero-terminated UTF-8 into the array and that file's device
         * count into count.
         */
        int D_1891(int loadedIndex, byte[] path, int pathLen, IntByReference count);

        int D_1892(String path, int fileDeviceIndex, IntByReference rxTimeoutMs, IntByReference txTimeoutMs);

        /**
         * Return 1 means a value was declared and written to the out-parameter, 0 means none is
         * declared, and any other value is read as unreadable.
         */
        int D_1893(short masterIndex, short slaveIndex, ShortByReference dcAssignActivate);
    }

    /**
     * Mirror of the native init command record. Its layout must equal the INIT_CMD_* constants,
     * which ensureLayoutVerified checks before any native call fills an instance.
     */
    @Structure.FieldOrder({"size", "version", "index", "sub_index", "ccs", "transition", "timing", "complete_access",
            "transition_explicit", "before_explicit", "reserved", "data_len", "data", "comment"})
    public static class EsiInitCmd extends Structure {
        public int size;
        public int version;
        public short index;
        public byte sub_index;
        public byte ccs;
        public byte transition;
        public byte timing;
        public byte complete_access;
        public byte transition_explicit;
        public byte before_explicit;
        // The three reserved bytes pad the seven single bytes after index up to the 4-byte
        // boundary where data_len sits at offset 20.
        public byte[] reserved = new byte[3];
        public int data_len;
        // These array lengths are part of the layout. Changing 256 or 128 moves comment and the
        // total size away from the constants, which turns off every structure-based query.
        public byte[] data = new byte[256];
        public byte[] comment = new byte[128];

        public EsiInitCmd() {
        }

        // Wraps existing native memory, and read() copies it into the Java fields immediately, so
        // the object is usable right after construction.
        public EsiInitCmd(Pointer pointer) {
            super(pointer);
            read();
        }

        // Exposes JNA's protected fieldOffset to the outer class, which compares offsets for the
        // layout check and describeLayouts.
        int offsetOf(String field) {
            return fieldOffset(field);
        }
    }

    /**
     * Mirror of one PDO entry. Its first int is the size that getLoadedDevicePdoEntries writes
     * into each buffer slot before the fill call.
     */
    @Structure.FieldOrder({"size", "version", "index", "sub_index", "reserved0", "bit_len", "name", "type_name"})
    public static class EsiPdoEntry extends Structure {
        public int size;
        public int version;
        public short index;
        public byte sub_index;
        public byte reserved0;
        public int bit_len;
        // The name arrays are decoded with Native.toString as UTF-8 up to the first zero byte.
        public byte[] name = new byte[64];
        public byte[] type_name = new byte[32];

        public EsiPdoEntry() {
        }

        // Used on per-slot views of one shared Memory block; read() decodes that slot.
        public EsiPdoEntry(Pointer pointer) {
            super(pointer);
            read();
        }

        int offsetOf(String field) {
            return fieldOffset(field);
        }
    }

    /**
     * Mirror of one OD object. getLoadedDeviceOdObjects copies the header fields, entry_count and
     * both names out of it.
     */
    @Structure.FieldOrder({"size", "version", "index", "bit_size", "data_type", "object_code", "max_sub", "access",
            "pdo_mapping", "padding_after_pdo_mapping", "entry_count", "name", "type_name", "default_len",
            "default_truncated", "reserved0", "default_string", "default_value", "default_data"})
    public static class EsiOdObject extends Structure {
        public int size;
        public int version;
        public short index;
        public short bit_size;
        public short data_type;
        public byte object_code;
        public byte max_sub;
        public byte access;
        public byte pdo_mapping;
        // Explicit padding keeps entry_count at offset 20, as OD_OBJECT_ENTRY_COUNT_OFFSET
        // requires.
        public byte[] padding_after_pdo_mapping = new byte[2];
        public int entry_count;
        public byte[] name = new byte[64];
        public byte[] type_name = new byte[64];
        public short default_len;
        public byte default_truncated;
        public byte reserved0;
        public byte[] default_string = new byte[64];
        public byte[] default_value = new byte[24];
        public byte[] default_data = new byte[64];

        public EsiOdObject() {
        }

        public EsiOdObject(Pointer pointer) {
            super(pointer);
            read();
        }

        int offsetOf(String field) {
            return fieldOffset(field);
        }
    }

    /**
     * Mirror of one OD sub-entry, checked against the OD_ENTRY_* constants.
     */
    @Structure.FieldOrder({"size", "version", "sub_index", "bit_length", "bit_offset", "data_type", "access",
            "pdo_mapping", "default_len", "default_truncated", "reserved", "name", "type_name", "default_data",
            "default_string", "default_value"})
    public static class EsiOdEntry extends Structure {
        public int size;
        public int version;
        public short sub_index;
        public short bit_length;
        public short bit_offset;
        public short data_type;
        public byte access;
        public byte pdo_mapping;
        public short default_len;
        public byte default_truncated;
        // The three reserved bytes bring name up to offset 24.
        public byte[] reserved = new byte[3];
        public byte[] name = new byte[64];
        public byte[] type_name = new byte[64];
        public byte[] default_data = new byte[64];
        public byte[] default_string = new byte[64];
        public byte[] default_value = new byte[24];

        public EsiOdEntry() {
        }

        public EsiOdEntry(Pointer pointer) {
            super(pointer);
            read();
        }

        int offsetOf(String field) {
            return fieldOffset(field);
        }
    }

    /**
     * Cached binding. It stays null after a failed load.
     */
    private static volatile Lib nativeLib;

    /**
     * Set by the first load attempt, so a failed load is not retried for the rest of the class's
     * lifetime.
     */
    private static volatile boolean nativeLoadAttempted;

    /**
     * Empty until a load fails; then it holds the exception's simple class name and message.
     */
    private static volatile String nativeLoadError = "";

    /**
     * The first call triggers the lazy load.
     */
    public static boolean isNativeAvailable() {
        return loadNativeLib() != null;
    }

    /**
     * Runs the lazy load first, so the message reflects an attempt even when no other method has
     * been called yet.
     */
    public static String getNativeLoadError() {
        loadNativeLib();
        return nativeLoadError;
    }

    private static Lib loadNativeLib() {
        // Reading the volatile field once into a local gives a lock-free path after a successful
        // load.
        Lib loaded = nativeLib;
        if (loaded != null) {
            return loaded;
        }
        // Once an attempt has completed without a binding, calls return null here without taking
        // the lock.
        if (nativeLoadAttempted) {
            return null;
        }
        synchronized (EsiNative.class) {
            if (nativeLib != null) {
                return nativeLib;
            }
            if (nativeLoadAttempted) {
                return null;
            }
            // Set before the load so that a throwing load still counts as attempted.
            nativeLoadAttempted = true;
            try {
                // Touching Lib.INSTANCE triggers the interface's static Native.load. Any
                // Throwable, including link errors, is caught below.
                nativeLib = Lib.INSTANCE;
            } catch (Throwable ex) {
                nativeLoadError = ex.getClass().getSimpleName() + ": " + ex.getMessage();
                logNativeMessage(LogManager.LogCategory.ERROR,
                        "Calnovex.Core 原生库不可用, ESI 解析不可用: " + nativeLoadError);
            }
            return nativeLib;
        }
    }

    /**
     * Falls back to standard error if the logger itself throws, so a logging failure never escapes
     * the bridge.
     */
    private static void logNativeMessage(LogManager.LogCategory category, String message) {
        try {
            LogManager.getInstance().addLog(category, "[ESI/native] " + message);
        } catch (Throwable ignored) {
            System.err.println("[ESI/native] " + message);
        }
    }

    /**
     * 加载单个 ESI 文件，返回原生调用结果；参数无效、原生不可用或调用失败时返回 -1。
     */
    public static int loadFile(String path) {
        // A null or empty path and a missing library both give -1, the same value as a thrown
        // native error. loadNativeLib is called again for the call itself and returns the cached
        // binding.
        if (path == null || path.isEmpty() || loadNativeLib() == null) {
            return -1;
        }
        try {
            return loadNativeLib().D_1615(path);
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_LoadFile 调用失败: " + ex);
            return -1;
        }
    }

    /**
     * 加载整个目录下的 ESI 文件，返回原生调用结果；失败时返回 0。
     */
    public static int loadDirectory(String path) {
        // Failures map to 0 here, whereas loadFile uses -1.
        if (path == null || path.isEmpty() || loadNativeLib() == null) {
            return 0;
        }
        try {
            return loadNativeLib().D_1616(path);
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_LoadDirectory 调用失败: " + ex);
            return 0;
        }
    }

    /**
     * 清空原生侧全部已加载 ESI 设备。
     */
    public static void clearLoaded() {
        // Does nothing when the library is unavailable.
        if (loadNativeLib() == null) {
            return;
        }
        try {
            loadNativeLib().D_1617();
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_Clear 调用失败: " + ex);
        }
    }

    /**
     * 返回当前已加载到原生侧的 ESI 设备总数。
     */
    public static int getLoadedCount() {
        if (loadNativeLib() == null) {
            return 0;
        }
        try {
            return loadNativeLib().D_1618();
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedCount 调用失败: " + ex);
            return 0;
        }
    }

    /**
     * 已加载文件的元数据：该文件的首个 loaded-index 与其下设备条目数。
     * loaded 表示查询成功且该文件存在。
     */
    public static LoadedFileInfo findLoadedFileInfo(String file) {
        // Starts as an empty record (index 0, count 0, loaded false), which is also what every
        // failure path returns.
        LoadedFileInfo info = LoadedFileInfo.empty();
        if (file == null || file.isEmpty() || loadNativeLib() == null) {
            return info;
        }
        IntByReference count = new IntByReference();
        try {
            // A nonzero result from the file count query returns the empty record.
            if (loadNativeLib().D_1890(count) != 0) {
                return info;
            }
            // running sums the device counts of the files before the match, so it becomes the
            // match's first global loaded index. For files holding 3 and 2 devices, matching the
            // second gives index 3 and count 2.
            int running = 0;
            for (int i = 0; i < count.getValue(); i++) {
                // Each file path is read into a 1024-byte buffer and decoded up to the first zero
                // byte.
                byte[] path = new byte[1024];
                IntByReference fileDeviceCount = new IntByReference();
                if (loadNativeLib().D_1891(i, path, path.length, fileDeviceCount) != 0) {
                    // A file whose info query fails is skipped and adds nothing to running.
                    continue;
                }
                String name = Native.toString(path, "UTF-8");
                // Only base names are compared, so the first loaded file with that name wins
                // whatever its directory.
                if (sameBaseName(name, file)) {
                    info.index = running;
                    info.count = fileDeviceCount.getValue();
                    info.loaded = true;
                    return info;
                }
                running += fileDeviceCount.getValue();
            }
            return info;
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedFileInfo 调用失败: " + ex);
            return info;
        }
    }

    /**
     * 加载指定 ESI 文件并返回其文件级元数据。
     */
    public static LoadedFileInfo loadAndFindFileInfo(String file) {
        // The load result is ignored, so the lookup still runs after a failed load and finds the
        // file if it was loaded earlier.
        if (file == null || file.isEmpty() || loadNativeLib() == null) {
            return LoadedFileInfo.empty();
        }
        loadFile(file);
        return findLoadedFileInfo(file);
    }

    /**
     * Returns null for a negative index, a nonzero native result or an exception. matchDevice and
     * findLoadedDevice skip such indices.
     */
    public static LoadedDeviceInfo getLoadedDeviceInfo(int loadedIndex) {
        if (loadNativeLib() == null || loadedIndex < 0) {
            return null;
        }
        try {
            IntByReference vendor = new IntByReference();
            IntByReference product = new IntByReference();
            IntByReference revision = new IntByReference();
            IntByReference flags = new IntByReference();
            byte[] name = new byte[256];
            int rc = loadNativeLib().D_1874(loadedIndex, vendor, product, revision, name, name.length, flags);
            if (rc != 0) {
                return null;
            }
            LoadedDeviceInfo info = new LoadedDeviceInfo();
            info.vendorId = vendor.getValue();
            info.productCode = product.getValue();
            info.revision = revision.getValue();
            info.flags = flags.getValue();
            // The name is decoded as UTF-8 up to its first zero byte within the 256-byte buffer.
            info.deviceName = Native.toString(name, "UTF-8");
            return info;
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedDeviceInfo 调用失败: " + ex);
            return null;
        }
    }

    /**
     * 读取设备的单个文本信息字段(对应 {@code EcEsi_GetLoadedDeviceText}，{@code loadedIndex}
     * 为全局 loaded-device index)。原生返回文本总字节长度，负值表示失败；
     * 总长度 {@code >= buf.length - 1} 时双倍扩容后重读，
     * 6 次仍不足则返回空串并记录警告，避免把截断结果当作完整值。
     */
    public static String getLoadedDeviceText(int loadedIndex, int field) {
        if (loadNativeLib() == null || loadedIndex < 0) {
            return "";
        }
        try {
            // The buffer grows 256, 512, 1024, 2048, 4096, 8192 over the six tries. A 300-byte
            // text fails the first try (300 >= 255) and succeeds with 512.
            int cap = 256;
            for (int i = 0; i < 6; i++) {
                byte[] buf = new byte[cap];
                int total = loadNativeLib().D_1876(loadedIndex, field, 0, buf, buf.length);
                // A negative total ends the read with "" at once, without retrying.
                if (total < 0) {
                    return "";
                }
                // The strict comparison keeps one byte for the terminator, so a total of 255 in a
                // 256-byte buffer still triggers a retry.
                if (total < buf.length - 1) {
                    return new String(buf, 0, total, java.nio.charset.StandardCharsets.UTF_8);
                }
                cap *= 2;
            }
            // cap has already been doubled past the last buffer, so cap / 2 reports the last size
            // tried, 8192.
            logNativeMessage(LogManager.LogCategory.WARNING,
                    "ESI 文本字段过长被丢弃, 按空串返回 (deviceIndex=" + loadedIndex
                            + ", field=" + field + ", 已扩到 " + (cap / 2) + " 字节缓冲仍读不完)");
            return "";
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedDeviceText 调用失败: " + ex);
            return "";
        }
    }

    public static MailboxProtocols getLoadedDeviceMailboxProtocols(int loadedIndex) {
        if (loadNativeLib() == null || loadedIndex < 0) {
            return null;
        }
        try {
            IntByReference foe = new IntByReference();
            IntByReference eoe = new IntByReference();
            IntByReference coe = new IntByReference();
            IntByReference soe = new IntByReference();
            IntByReference voe = new IntByReference();
            IntByReference aoe = new IntByReference();
            int rc = loadNativeLib().D_1878(loadedIndex, foe, eoe, coe, soe, voe, aoe);
            if (rc != 0) {
                return null;
            }
            MailboxProtocols mp = new MailboxProtocols();
            // Any nonzero native flag counts as supported.
            mp.supportsFoE = foe.getValue() != 0;
            mp.supportsEoE = eoe.getValue() != 0;
            mp.supportsCoE = coe.getValue() != 0;
            mp.supportsSoE = soe.getValue() != 0;
            mp.supportsVoE = voe.getValue() != 0;
            mp.supportsAoE = aoe.getValue() != 0;
            return mp;
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedDeviceMailboxProtocols 调用失败: " + ex);
            return null;
        }
    }

    /**
     * 读取某 DC 工作模式的 SYNC0/SYNC1 信息(对应 {@code EcEsi_GetDeviceDcOpMode})，modeIndex 从 0 起。
     * 返回 null 表示索引越界、调用失败或原生不可用。
     */
    public static DcOpMode getDeviceDcOpMode(String file, int fileDeviceIndex, int modeIndex) {
        // A negative modeIndex is rejected before the call. buildEsiDevice starts at 0 and stops
        // at the first null.
        if (loadNativeLib() == null || file == null || fileDeviceIndex < 0 || modeIndex < 0) {
            return null;
        }
        try {
            IntByReference dcMode = new IntByReference();
            LongByReference cycle0 = new LongByReference();
            IntByReference sync0 = new IntByReference();
            LongByReference shift0 = new LongByReference();
            LongByReference cycle1 = new LongByReference();
            IntByReference sync1 = new IntByReference();
            LongByReference shift1 = new LongByReference();
            IntByReference hasSync1 = new IntByReference();
            int rc = loadNativeLib().D_1787(file, fileDeviceIndex, modeIndex, dcMode, cycle0, sync0, shift0, cycle1, sync1, shift1, hasSync1);
            if (rc != 0) {
                return null;
            }
            DcOpMode out = new DcOpMode();
            out.dcMode = dcMode.getValue();
            out.cycleTime0 = cycle0.getValue();
            out.sync0Type = sync0.getValue();
            out.shift0 = shift0.getValue();
            out.cycleTime1 = cycle1.getValue();
            out.sync1Type = sync1.getValue();
            out.shift1 = shift1.getValue();
            out.hasSync1 = hasSync1.getValue() != 0;
            return out;
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetDeviceDcOpMode 调用失败: " + ex);
            return null;
        }
    }

    /**
     * 按索引迭代读取设备的全部 SM 详情(对应 {@code EcEsi_GetDeviceSmDetail})，
     * 直到原生返回非 0 即停止；找不到任何 SM 时返回空表。
     */
    public static List<SmDetail> getDeviceSmDetails(String file, int fileDeviceIndex) {
        List<SmDetail> out = new ArrayList<>();
        if (loadNativeLib() == null || file == null || fileDeviceIndex < 0) {
            return out;
        }
        try {
            // The loop has no upper bound. It ends only when the native call returns nonzero or
            // throws, and entries read before an exception stay in the returned list.
            for (int index = 0; ; index++) {
                byte[] smName = new byte[128];
                ShortByReference start = new ShortByReference();
                ShortByReference len = new ShortByReference();
                ByteByReference ctrl = new ByteByReference();
                IntByReference enabled = new IntByReference();
                ShortByReference type = new ShortByReference();
                ShortByReference flags = new ShortByReference();
                int rc = loadNativeLib().D_1788(file, fileDeviceIndex, index, smName, smName.length,
                        start, len, ctrl, enabled, type, flags);
                if (rc != 0) {
                    break;
                }
                SmDetail sm = new SmDetail();
                sm.smIndex = index;
                sm.smName = Native.toString(smName, "UTF-8");
                // The masks turn signed Java shorts and bytes into unsigned values. A start
                // address of 0x1000 stays 4096, while 0xF000, read as -4096, becomes 61440.
                sm.startAddress = start.getValue() & 0xFFFF;
                sm.smLength = len.getValue() & 0xFFFF;
                sm.smControl = ctrl.getValue() & 0xFF;
                sm.smEnabled = enabled.getValue() != 0;
                sm.smType = type.getValue() & 0xFFFF;
                sm.smFlags = flags.getValue() & 0xFFFF;
                out.add(sm);
            }
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetDeviceSmDetail 调用失败: " + ex);
        }
        return out;
    }

    /**
     * 按索引迭代读取设备某方向的全部 PDO 详情(对应 {@code EcEsi_GetDevicePdoDetail})，
     * 直到原生返回非 0 即停止。
     */
    public static List<PdoDetail> getDevicePdoDetails(String file, int fileDeviceIndex, int direction) {
        List<PdoDetail> out = new ArrayList<>();
        if (loadNativeLib() == null || file == null || fileDeviceIndex < 0) {
            return out;
        }
        try {
            // Same open-ended index loop as the SM query, with direction forwarded unchecked.
            for (int index = 0; ; index++) {
                ShortByReference pdoIndex = new ShortByReference();
                byte[] pdoName = new byte[256];
                IntByReference fixed = new IntByReference();
                IntByReference mandatory = new IntByReference();
                ByteByReference smIndex = new ByteByReference();
                IntByReference entryCount = new IntByReference();
                int rc = loadNativeLib().D_1785(file, fileDeviceIndex, direction, index, pdoIndex, pdoName,
                        pdoName.length, fixed, mandatory, smIndex, entryCount, null, null, null, 0);
                if (rc != 0) {
                    break;
                }
                PdoDetail pdo = new PdoDetail();
                pdo.pdoIndex = pdoIndex.getValue() & 0xFFFF;
                pdo.pdoName = Native.toString(pdoName, "UTF-8");
                pdo.fixed = fixed.getValue() != 0;
                pdo.mandatory = mandatory.getValue() != 0;
                // The SM number arrives as a signed byte and is masked to 0..255.
                pdo.smAssignment = smIndex.getValue() & 0xFF;
                pdo.entryCount = entryCount.getValue();
                out.add(pdo);
            }
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetDevicePdoDetail 调用失败: " + ex);
        }
        return out;
    }

    public static List<PdoEntryInfo> getLoadedDevicePdoEntries(int loadedIndex, int type, int pdoIndex) {
        List<PdoEntryInfo> out = new ArrayList<>();
        if (loadNativeLib() == null || loadedIndex < 0) {
            return out;
        }
        // The native call writes raw EsiPdoEntry records into the buffer, so this path needs a
        // verified layout.
        if (!ensureLayoutVerified()) {
            return out;
        }
        IntByReference count = new IntByReference();
        try {
            // 先以探测模式取得实际条目数，再分配缓冲读取，避免截断。
            int rcProbe = loadNativeLib().D_1881(loadedIndex, type, (short) (pdoIndex & 0xFFFF), null, 0, count);
            // Only a negative probe result is logged as a failure; a zero count returns the empty
            // list silently below.
            if (rcProbe < 0) {
                logNativeMessage(LogManager.LogCategory.ERROR,
                        "EcEsi_GetLoadedDevicePdoEntries 计数查询失败 (deviceIndex=" + loadedIndex
                                + ", direction=" + type + ", pdoIndex=" + pdoIndex + ", rc=" + rcProbe + "), 返回空列表");
                return out;
            }
            // The probed count sizes the buffer. Zero or a negative value means there is nothing
            // to read.
            int actual = count.getValue();
            if (actual <= 0) {
                return out;
            }
            int entrySize = new EsiPdoEntry().size();
            // The byte size is computed in long arithmetic so a large count cannot overflow int.
            // For example, 5 entries of 112 bytes allocate 560 bytes.
            Memory buf = new Memory((long) actual * entrySize);
            // 逐条写入结构体首部的 size 字段。
            for (int i = 0; i < actual; i++) {
                buf.setInt((long) i * entrySize, entrySize);
            }
            IntByReference writtenCount = new IntByReference();
            // The capacity passed is the probed count, matching the number of slots just
            // allocated.
            int rc = loadNativeLib().D_1881(loadedIndex, type, (short) (pdoIndex & 0xFFFF), buf, actual, writtenCount);
            if (rc < 0) {
                return out;
            }
            // The number of decoded slots is the fill call's return value; writtenCount is not
            // consulted.
            for (int i = 0; i < rc; i++) {
                // share gives a view starting at slot i. With 112-byte entries, slot 2 starts at
                // byte 224, and the constructor's read() decodes it.
                EsiPdoEntry entry = new EsiPdoEntry(buf.share((long) i * entrySize));
                PdoEntryInfo info = new PdoEntryInfo();
                info.index = entry.index & 0xFFFF;
                info.subIndex = entry.sub_index & 0xFF;
                info.bitLength = entry.bit_len;
                info.entryName = Native.toString(entry.name, "UTF-8");
                info.typeName = Native.toString(entry.type_name, "UTF-8");
                out.add(info);
            }
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedDevicePdoEntries 调用失败: " + ex);
        }
        return out;
    }

    /**
     * 某 PDO 的 Exclude 关联列表: 返回该 PDO 排斥的 PDO index 列表。
     * pdoIndex 为掩码后的 16 位 PDO 索引(如 0x1600)。调用失败返回空列表并记录日志。
     */
    public static List<Integer> getLoadedDevicePdoExcludes(int loadedIndex, int type, int pdoIndex) {
        List<Integer> out = new ArrayList<>();
        if (loadNativeLib() == null || loadedIndex < 0) {
            return out;
        }
        try {
            IntByReference probe = new IntByReference();
            // A probe with a null array and capacity 0 learns how many excludes exist.
            int rcProbe = loadNativeLib().D_1882(loadedIndex, type, (short) (pdoIndex & 0xFFFF), null, 0, probe);
            if (rcProbe < 0) {
                logNativeMessage(LogManager.LogCategory.ERROR,
                        "EcEsi_GetLoadedDevicePdoExcludes 计数查询失败 (deviceIndex=" + loadedIndex
                                + ", direction=" + type + ", pdoIndex=" + pdoIndex + ", rc=" + rcProbe + "), 返回空列表");
                return out;
            }
            int actual = probe.getValue();
            if (actual <= 0) {
                return out;
            }
            short[] excludes = new short[actual];
            IntByReference written = new IntByReference();
            int rc = loadNativeLib().D_1882(loadedIndex, type, (short) (pdoIndex & 0xFFFF), excludes, actual, written);
            if (rc < 0) {
                return out;
            }
            // Bounded by both written and the array length, so a written count larger than the
            // array cannot index past it.
            for (int i = 0; i < written.getValue() && i < actual; i++) {
                // Each short widens to an unsigned 16-bit PDO index; for example, 0xF000 becomes
                // 61440, not -4096.
                out.add(excludes[i] & 0xFFFF);
            }
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedDevicePdoExcludes 调用失败: " + ex);
        }
        return out;
    }

    public static List<EsiInitCmd> getLoadedDeviceInitCmds(int loadedIndex) {
        List<EsiInitCmd> cmds = new ArrayList<>();
        if (loadNativeLib() == null || loadedIndex < 0) {
            return cmds;
        }
        // Init commands are filled straight into EsiInitCmd instances, so an inconsistent layout
        // returns an empty list.
        if (!ensureLayoutVerified()) {
            return cmds;
        }
        IntByReference count = new IntByReference();
        try {
            int rc = loadNativeLib().D_1879(loadedIndex, count);
            if (rc != 0) {
                return cmds;
            }
            for (int i = 0; i < count.getValue(); i++) {
                EsiInitCmd cmd = new EsiInitCmd();
                // Stores the mirror's byte size (408 when consistent) in the first field. JNA
                // copies it to native memory together with the rest of the structure.
                cmd.size = cmd.size();
                // Indices that fail are skipped, so the list can be shorter than the reported
                // count and a position need not equal the native index.
                if (loadNativeLib().D_1880(loadedIndex, i, cmd) == 0) {
                    cmds.add(cmd);
                }
            }
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedDeviceInitCmd 调用失败: " + ex);
        }
        return cmds;
    }

    /**
     * -1 separates failure from a real count of zero.
     */
    public static int getLoadedDeviceOdObjectCount(int loadedIndex) {
        if (loadNativeLib() == null || loadedIndex < 0) {
            return -1;
        }
        try {
            IntByReference count = new IntByReference();
            int rc = loadNativeLib().D_1883(loadedIndex, count);
            if (rc != 0) {
                return -1;
            }
            return count.getValue();
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedDeviceOdObjectCount 调用失败: " + ex);
            return -1;
        }
    }

    public static List<OdObjectInfo> getLoadedDeviceOdObjects(int loadedIndex) {
        List<OdObjectInfo> objects = new ArrayList<>();
        if (loadNativeLib() == null || loadedIndex < 0) {
            return objects;
        }
        if (!ensureLayoutVerified()) {
            return objects;
        }
        // Both a failed count (-1) and an empty object list end the query here with an empty
        // result.
        int count = getLoadedDeviceOdObjectCount(loadedIndex);
        if (count <= 0) {
            return objects;
        }
        try {
            for (int i = 0; i < count; i++) {
                EsiOdObject obj = new EsiOdObject();
                obj.size = obj.size();
                // Each index gets a fresh structure with its size preset. Failed reads are skipped
                // without logging.
                if (loadNativeLib().D_1884(loadedIndex, i, obj) == 0) {
                    OdObjectInfo info = new OdObjectInfo();
                    info.index = obj.index & 0xFFFF;
                    info.bitSize = obj.bit_size & 0xFFFF;
                    info.dataType = obj.data_type & 0xFFFF;
                    info.objectCode = obj.object_code & 0xFF;
                    info.maxSub = obj.max_sub & 0xFF;
                    info.access = obj.access & 0xFF;
                    info.pdoMapping = obj.pdo_mapping & 0xFF;
                    // entry_count is copied as a signed int without masking.
                    info.entryCount = obj.entry_count;
                    info.objectName = Native.toString(obj.name, "UTF-8");
                    info.objectTypeName = Native.toString(obj.type_name, "UTF-8");
                    objects.add(info);
                }
            }
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedDeviceOdObject 调用失败: " + ex);
        }
        return objects;
    }

    public static List<OdEntryInfo> getLoadedDeviceOdEntries(int loadedIndex, int objectIndex) {
        List<OdEntryInfo> entries = new ArrayList<>();
        if (loadNativeLib() == null || loadedIndex < 0) {
            return entries;
        }
        if (!ensureLayoutVerified()) {
            return entries;
        }
        // objectIndex is truncated to 16 bits: 0x1018 stays 0x1018, and any higher bits are
        // dropped.
        short idx = (short) (objectIndex & 0xFFFF);
        try {
            IntByReference count = new IntByReference();
            int rc = loadNativeLib().D_1886(loadedIndex, idx, count);
            if (rc != 0) {
                return entries;
            }
            int actual = count.getValue();
            if (actual <= 0) {
                return entries;
            }
            // Same slot layout as the PDO entries: entrySize bytes per entry, each with its size
            // field preset.
            int entrySize = new EsiOdEntry().size();
            Memory buf = new Memory((long) actual * entrySize);
            // 与 PDO Entry 路径一致: 逐条写入结构体首部的 size 字段。
            for (int i = 0; i < actual; i++) {
                buf.setInt((long) i * entrySize, entrySize);
            }
            IntByReference writtenCount = new IntByReference();
            rc = loadNativeLib().D_1887(loadedIndex, idx, buf, actual, writtenCount);
            if (rc < 0) {
                return entries;
            }
            // Decodes as many entries as the fill call returned.
            for (int i = 0; i < rc; i++) {
                EsiOdEntry entry = new EsiOdEntry(buf.share((long) i * entrySize));
                OdEntryInfo info = new OdEntryInfo();
                info.subIndex = entry.sub_index & 0xFF;
                info.bitLength = entry.bit_length & 0xFFFF;
                info.bitOffset = entry.bit_offset & 0xFFFF;
                info.dataType = entry.data_type & 0xFFFF;
                info.access = entry.access & 0xFF;
                info.pdoMapping = entry.pdo_mapping & 0xFF;
                info.entryName = Native.toString(entry.name, "UTF-8");
                info.entryTypeName = Native.toString(entry.type_name, "UTF-8");
                entries.add(info);
            }
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetLoadedDeviceOdEntries 调用失败: " + ex);
        }
        return entries;
    }

    public static EepromData getDeviceEeprom(String file, int fileDeviceIndex) {
        if (loadNativeLib() == null || file == null || fileDeviceIndex < 0) {
            return null;
        }
        try {
            IntByReference eepromSize = new IntByReference();
            IntByReference requiredLen = new IntByReference();
            // The first call only sizes the buffer: a null array with length 0 asks for
            // requiredLen.
            int rc = loadNativeLib().D_1781(file, fileDeviceIndex, eepromSize, null, 0, requiredLen);
            if (rc != 0) {
                return null;
            }
            // One byte beyond the reported length; a report of 40 gives a 41-byte array.
            byte[] data = new byte[requiredLen.getValue() + 1];
            IntByReference writtenLen = new IntByReference();
            rc = loadNativeLib().D_1781(file, fileDeviceIndex, eepromSize, data, data.length, writtenLen);
            if (rc != 0) {
                return null;
            }
            EepromData info = new EepromData();
            info.eepromSize = eepromSize.getValue();
            // writtenLen is clamped to 0..data.length, so a negative or oversized count cannot
            // make the String constructor throw.
            info.eepromData = new String(data, 0, Math.max(0, Math.min(writtenLen.getValue(), data.length)), java.nio.charset.StandardCharsets.UTF_8);
            return info;
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetDeviceEeprom 调用失败: " + ex);
            return null;
        }
    }

    public static BootstrapInfo getDeviceBootstrap(String file, int fileDeviceIndex) {
        if (loadNativeLib() == null || file == null || fileDeviceIndex < 0) {
            return null;
        }
        try {
            ShortByReference bootRxMailbox = new ShortByReference();
            ShortByReference bootRxSize = new ShortByReference();
            ShortByReference bootTxMailbox = new ShortByReference();
            ShortByReference bootTxSize = new ShortByReference();
            int rc = loadNativeLib().D_1782(file, fileDeviceIndex, bootRxMailbox, bootRxSize, bootTxMailbox, bootTxSize);
            if (rc != 0) {
                return null;
            }
            BootstrapInfo info = new BootstrapInfo();
            // Each bootstrap value is masked to an unsigned 16-bit number.
            info.bootRxMailbox = bootRxMailbox.getValue() & 0xFFFF;
            info.bootRxSize = bootRxSize.getValue() & 0xFFFF;
            info.bootTxMailbox = bootTxMailbox.getValue() & 0xFFFF;
            info.bootTxSize = bootTxSize.getValue() & 0xFFFF;
            return info;
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetDeviceBootstrap 调用失败: " + ex);
            return null;
        }
    }

    public static Integer getDeviceElectrical(String file, int fileDeviceIndex) {
        if (loadNativeLib() == null || file == null || fileDeviceIndex < 0) {
            return null;
        }
        try {
            IntByReference electrical = new IntByReference();
            int rc = loadNativeLib().D_1783(file, fileDeviceIndex, electrical);
            if (rc != 0) {
                return null;
            }
            // Returned as a boxed Integer, so null signals failure and stays distinct from a real
            // value of 0.
            return electrical.getValue();
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetDeviceElectrical 调用失败: " + ex);
            return null;
        }
    }

    public static List<PortInfo> getDevicePortInfo(String file, int fileDeviceIndex) {
        List<PortInfo> ports = new ArrayList<>();
        if (loadNativeLib() == null || file == null || fileDeviceIndex < 0) {
            return ports;
        }
        try {
            // Ports are enumerated from 0 until the first nonzero return, and ports read before an
            // exception are kept.
            for (int portIndex = 0; ; portIndex++) {
                byte[] name = new byte[64];
                byte[] link = new byte[128];
                int rc = loadNativeLib().D_1784(file, fileDeviceIndex, portIndex, name, name.length, link, link.length);
                if (rc != 0) {
                    break;
                }
                PortInfo info = new PortInfo();
                info.portIndex = portIndex;
                info.portName = Native.toString(name, "UTF-8");
                info.portLink = Native.toString(link, "UTF-8");
                ports.add(info);
            }
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetDevicePortInfo 调用失败: " + ex);
        }
        return ports;
    }

    /**
     * Uses the same field mapping as getBoundSlaveCoEDetails. sdoTimeout and sdoFlags are copied
     * raw, and buildEsiDevice reads negative values as unknown.
     */
    public static CoEDetails getDeviceCoEDetails(String file, int fileDeviceIndex) {
        if (loadNativeLib() == null || file == null || fileDeviceIndex < 0) {
            return null;
        }
        try {
            IntByReference sdo = new IntByReference();
            IntByReference sdoInfo = new IntByReference();
            IntByReference pdoAssign = new IntByReference();
            IntByReference pdoConfig = new IntByReference();
            IntByReference uploadStart = new IntByReference();
            IntByReference sdoTimeout = new IntByReference();
            IntByReference sdoFlags = new IntByReference();
            int rc = loadNativeLib().D_1786(file, fileDeviceIndex, sdo, sdoInfo, pdoAssign, pdoConfig, uploadStart, sdoTimeout, sdoFlags);
            if (rc != 0) {
                return null;
            }
            CoEDetails info = new CoEDetails();
            info.supportsSdo = sdo.getValue() != 0;
            info.supportsSdoInfo = sdoInfo.getValue() != 0;
            info.supportsPdoAssign = pdoAssign.getValue() != 0;
            info.supportsPdoConfig = pdoConfig.getValue() != 0;
            info.supportsUploadStart = uploadStart.getValue() != 0;
            info.sdoTimeout = sdoTimeout.getValue();
            info.sdoFlags = sdoFlags.getValue();
            return info;
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetDeviceCoEDetails 调用失败: " + ex);
            return null;
        }
    }

    /**
     * 读取指定 master/slave 绑定成员的 CoE 详情(对应 {@code EcEsi_GetBoundSlaveCoEDetails})。
     * 原生不可用或调用返回非 0 时返回 null。
     */
    public static CoEDetails getBoundSlaveCoEDetails(short master, short slave) {
        // Addresses a master/slave pair instead of a file entry, and logs call failures at DEBUG
        // level.
        if (loadNativeLib() == null) {
            return null;
        }
        try {
            IntByReference sdo = new IntByReference();
            IntByReference sdoInfo = new IntByReference();
            IntByReference pdoAssign = new IntByReference();
            IntByReference pdoConfig = new IntByReference();
            IntByReference uploadStart = new IntByReference();
            IntByReference sdoTimeout = new IntByReference();
            IntByReference sdoFlags = new IntByReference();
            int rc = loadNativeLib().D_2036(master, slave, sdo, sdoInfo, pdoAssign, pdoConfig, uploadStart, sdoTimeout, sdoFlags);
            if (rc != 0) {
                return null;
            }
            CoEDetails info = new CoEDetails();
            info.supportsSdo = sdo.getValue() != 0;
            info.supportsSdoInfo = sdoInfo.getValue() != 0;
            info.supportsPdoAssign = pdoAssign.getValue() != 0;
            info.supportsPdoConfig = pdoConfig.getValue() != 0;
            info.supportsUploadStart = uploadStart.getValue() != 0;
            info.sdoTimeout = sdoTimeout.getValue();
            info.sdoFlags = sdoFlags.getValue();
            return info;
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.DEBUG, "EcEsi_GetBoundSlaveCoEDetails 调用失败: " + ex);
            return null;
        }
    }

    /**
     * Always returns a result object. UNREADABLE covers a missing library, a thrown error and any
     * return other than 0 or 1.
     */
    public static EsiDeclareU16 getBoundSlaveDcAssignActivate(short master, short slave) {
        if (loadNativeLib() == null) {
            return new EsiDeclareU16(EsiDeclareState.UNREADABLE, null);
        }
        try {
            ShortByReference value = new ShortByReference();
            int rc = loadNativeLib().D_1893(master, slave, value);
            // The declared value is masked to unsigned, so 0x8000, read as -32768, becomes 32768.
            if (rc == 1) {
                return new EsiDeclareU16(EsiDeclareState.DECLARED, value.getValue() & 0xFFFF);
            }
            if (rc == 0) {
                return new EsiDeclareU16(EsiDeclareState.NOT_DECLARED, null);
            }
            return new EsiDeclareU16(EsiDeclareState.UNREADABLE, null);
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.DEBUG, "EcEsi_GetDeviceDcAssignActivate 调用失败: " + ex);
            return new EsiDeclareU16(EsiDeclareState.UNREADABLE, null);
        }
    }

    /**
     * Returns a two-element array, rx first and tx second; buildEsiDevice reads index 0 and 1 in
     * that order.
     */
    public static int[] getFileDeviceMailboxTimeout(String file, int fileDeviceIndex) {
        if (loadNativeLib() == null || file == null || fileDeviceIndex < 0) {
            return null;
        }
        try {
            IntByReference rxTimeout = new IntByReference();
            IntByReference txTimeout = new IntByReference();
            int rc = loadNativeLib().D_1892(file, fileDeviceIndex, rxTimeout, txTimeout);
            if (rc != 0) {
                return null;
            }
            return new int[]{rxTimeout.getValue(), txTimeout.getValue()};
        } catch (Throwable ex) {
            logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_GetFileDeviceMailboxTimeout 调用失败: " + ex);
            return null;
        }
    }

    /**
     * 在指定 ESI 文件中按厂商/产品号/revision 匹配唯一设备；无法唯一定位时返回 null。
     */
    public static DeviceMatch matchDevice(String file, int vendorId, int productCode, int revision) {
        // Loads the file first so its devices are present, then works with positions inside that
        // file.
        LoadedFileInfo fileInfo = loadAndFindFileInfo(file);
        // A file that was not found, or that holds no devices, ends the match at once.
        if (!fileInfo.loaded || fileInfo.count == 0) {
            return null;
        }
        List<LoadedDeviceInfo> devices = new ArrayList<>();
        List<Integer> fileDeviceIndices = new ArrayList<>();
        // devices and fileDeviceIndices stay parallel. If position 1 of 3 cannot be read, devices
        // holds positions 0 and 2 and fileDeviceIndices holds [0, 2].
        for (int index = 0; index < fileInfo.count; index++) {
            LoadedDeviceInfo info = getLoadedDeviceInfo(fileInfo.index + index);
            if (info != null) {
                devices.add(info);
                fileDeviceIndices.add(index);
            }
        }
        if (devices.isEmpty()) {
            return null;
        }
        // VendorId 与文件首个设备不匹配时直接拒绝该文件，不降级到产品号匹配。
        int fileVendor = devices.get(0).vendorId;
        // A negative vendorId skips the vendor check. Otherwise only the first readable device's
        // vendor is compared, and a mismatch rejects the whole file.
        if (vendorId >= 0 && vendorId != fileVendor) {
            logNativeMessage(LogManager.LogCategory.WARNING, "ESI 厂商段不匹配: 期望 VendorId=0x" + Integer.toHexString(vendorId) + ", 文件 Vendor Id=0x" + Integer.toHexString(fileVendor) + " (文件: " + file + ")");
            return null;
        }
        // 筛出 ProductCode 匹配(若给定)的候选集。
        List<Integer> productMatches = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            // A productCode of zero or below keeps every device as a candidate.
            if (productCode <= 0 || devices.get(i).productCode == productCode) {
                productMatches.add(i);
            }
        }
        if (productMatches.isEmpty()) {
            return null;
        }
        // Revision 处理: 显式 revision 仅在唯一命中时采纳; revision 为 0 的候选
        // 仅在没有显式命中且自身唯一时兜底。
        List<Integer> revisionMatches = new ArrayList<>();
        List<Integer> zeroRevMatches = new ArrayList<>();
        // Candidates with revision 0 are collected separately and never count as explicit hits,
        // even when revision 0 is requested.
        for (Integer i : productMatches) {
            int rev = devices.get(i).revision;
            if (rev == 0) {
                zeroRevMatches.add(i);
            } else if (revision >= 0 && rev == revision) {
                revisionMatches.add(i);
            }
        }
        int selectedIndex = -1;
        // Take two candidates with revisions 0x10 and 0. Asking for 0x10 picks the single explicit
        // hit. Asking for 0x20 finds no hit and falls back to the single zero-revision device. Two
        // candidates both at 0x10 select nothing.
        if (revision >= 0) {
            if (revisionMatches.size() == 1) {
                selectedIndex = revisionMatches.get(0);
            } else if (revisionMatches.isEmpty() && zeroRevMatches.size() == 1) {
                selectedIndex = zeroRevMatches.get(0);
            }
        } else {
            // With a negative revision, revisionMatches is always empty. A single product match
            // wins, otherwise a single zero-revision candidate.
            if (productMatches.size() == 1) {
                selectedIndex = productMatches.get(0);
            } else if (zeroRevMatches.size() == 1 && revisionMatches.isEmpty()) {
                selectedIndex = zeroRevMatches.get(0);
            }
        }
        if (selectedIndex < 0) {
            // 多个候选且身份无法唯一定位：拒绝静默取第一个，留给调用方人工消歧。
            logNativeMessage(LogManager.LogCategory.WARNING,
                    "ESI 存在多个候选 Device 且身份无法唯一定位, 拒绝静默取第一个 (文件: " + file + "); 候选数=" + productMatches.size());
            return null;
        }
        DeviceMatch match = new DeviceMatch();
        // selectedIndex indexes devices. The parallel list turns it back into the position inside
        // the file, and adding fileInfo.index gives the global loaded index.
        match.deviceIndex = fileDeviceIndices.get(selectedIndex);
        match.fileDeviceIndex = fileInfo.index + match.deviceIndex;
        return match;
    }

    /**
     * 跨全部已加载设备按 vendorId/productCode/revision(0 通配)查找首个匹配的全局
     * loaded-device index；找不到时返回 -1。
     */
    public static int findLoadedDevice(int vendorId, int productCode, int revision) {
        // A product code of 0 is rejected before the library is even checked.
        if (productCode == 0) {
            return -1;
        }
        Lib lib = loadNativeLib();
        if (lib == null) {
            return -1;
        }
        // 优先用原生 EcEsi_FindLoadedDevice 查找，原生失败或无匹配时回退到下方扫描。
        if (vendorId != 0) {
            // 调用方以 0 表示 revision 通配，传给原生时映射为 -1。
            int rev = (revision != 0) ? revision : -1;
            // outIndex starts at -1 and is returned only when the native call returns 0.
            IntByReference outIndex = new IntByReference(-1);
            try {
                // A nonzero result falls through to the linear scan below instead of returning -1.
                if (lib.D_1875(vendorId, productCode, rev, outIndex) == 0) {
                    return outIndex.getValue();
                }
            } catch (Throwable ex) {
                logNativeMessage(LogManager.LogCategory.ERROR, "EcEsi_FindLoadedDevice 调用失败: " + ex);
            }
        }
        // The scan walks global loaded indices from 0 and returns the first hit, so among
        // duplicates the earliest loaded device wins.
        int count = getLoadedCount();
        for (int index = 0; index < count; index++) {
            LoadedDeviceInfo info = getLoadedDeviceInfo(index);
            if (info == null) {
                continue;
            }
            if (info.productCode != productCode) {
                continue;
            }
            // 设备侧 vendorId 为 0 时同样视作通配。
            if (vendorId != 0 && info.vendorId != 0 && info.vendorId != vendorId) {
                continue;
            }
            // A caller revision of 0 matches any device revision.
            if (revision != 0 && info.revision != revision) {
                continue;
            }
            return index;
        }
        return -1;
    }

    /**
     * Decodes up to the first zero byte or the end of the array. With no zero byte, the whole
     * array becomes the string.
     */
    public static String toCString(byte[] buf) {
        if (buf == null) {
            return "";
        }
        int len = 0;
        while (len < buf.length && buf[len] != 0) {
            len++;
        }
        return new String(buf, 0, len, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        // Uses the later of the last '/' and the last '\\', so both separators work: "a/b\\c.xml"
        // gives "c.xml".
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * 仅比较路径末段文件名(忽略目录与 ASCII 大小写)，使完整路径与裸文件名也能匹配。
     */
    private static boolean sameBaseName(String a, String b) {
        String na = baseName(a);
        String nb = baseName(b);
        // The length check comes first, so the character loop can index both strings. Folding
        // covers only A-Z, so other letters must match exactly.
        if (na.length() != nb.length()) {
            return false;
        }
        for (int i = 0; i < na.length(); i++) {
            if (toLowerAscii(na.charAt(i)) != toLowerAscii(nb.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 'Q' becomes 'q'; characters outside A-Z come back unchanged.
     */
    private static char toLowerAscii(char c) {
        return (c >= 'A' && c <= 'Z') ? (char) (c - 'A' + 'a') : c;
    }

    /**
     * Trims and uppercases with Locale.ROOT, so " eq_or_g " maps to EQ_OR_G whatever the default
     * locale. Null and unknown text give NONE.
     */
    public static RevisionMatch parseDcSyncMode(String text) {
        if (text == null) {
            return RevisionMatch.NONE;
        }
        switch (text.trim().toUpperCase(Locale.ROOT)) {
            case "EQ":
                return RevisionMatch.EQ;
            case "EQ_OR_G":
                return RevisionMatch.EQ_OR_G;
            case "LW_EQ":
                return RevisionMatch.LW_EQ;
            case "HW_EQ":
                return RevisionMatch.HW_EQ;
            case "LW_EQ_OR_G":
                return RevisionMatch.LW_EQ_OR_G;
            case "HW_EQ_OR_G":
                return RevisionMatch.HW_EQ_OR_G;
            default:
                return RevisionMatch.NONE;
        }
    }

    /**
     * 描述当前结构体镜像布局与预期 ABI 的偏移/大小，用于诊断。
     */
    public static String describeLayouts() {
        // Each size is printed as "mirror/native", followed by the mirror's actual offsets and, at
        // the end, the mismatch list from checkStructLayouts.
        EsiInitCmd init = new EsiInitCmd();
        EsiPdoEntry pdo = new EsiPdoEntry();
        EsiOdObject object = new EsiOdObject();
        EsiOdEntry entry = new EsiOdEntry();
        String detail = "ec_esi_init_cmd_t=" + init.size() + "/" + INIT_CMD_SIZE
                + "(index=" + init.offsetOf("index")
                + ",data_len=" + init.offsetOf("data_len")
                + ",data=" + init.offsetOf("data")
                + ",comment=" + init.offsetOf("comment") + ")"
                + " ec_esi_pdo_entry_t=" + pdo.size() + "/" + PDO_ENTRY_SIZE
                + "(index=" + pdo.offsetOf("index")
                + ",bit_len=" + pdo.offsetOf("bit_len")
                + ",name=" + pdo.offsetOf("name")
                + ",type_name=" + pdo.offsetOf("type_name") + ")"
                + " ec_esi_od_object_t=" + object.size() + "/" + OD_OBJECT_SIZE
                + "(index=" + object.offsetOf("index")
                + ",entry_count=" + object.offsetOf("entry_count")
                + ",name=" + object.offsetOf("name")
                + ",type_name=" + object.offsetOf("type_name")
                + ",default_len=" + object.offsetOf("default_len")
                + ",default_data=" + object.offsetOf("default_data") + ")"
                + " ec_esi_od_entry_t=" + entry.size() + "/" + OD_ENTRY_SIZE
                + "(sub_index=" + entry.offsetOf("sub_index")
                + ",default_len=" + entry.offsetOf("default_len")
                + ",name=" + entry.offsetOf("name")
                + ",type_name=" + entry.offsetOf("type_name")
                + ",default_data=" + entry.offsetOf("default_data")
                + ",default_string=" + entry.offsetOf("default_string")
                + ",default_value=" + entry.offsetOf("default_value") + ")";
        return detail + " issues=" + checkStructLayouts();
    }

    /**
     * 把从原生 ESI 加载设备读出的数据填装为 {@link SlaveInfo}。
     */
    public static SlaveInfo buildEsiDevice(
            String file, int fileDeviceIndex, int loadedIndex) {
        // Any sub-query that fails leaves its section of the device unset, so a partly filled
        // device is returned rather than null.
        if (loadNativeLib() == null || file == null || fileDeviceIndex < 0) {
            return null;
        }
        SlaveInfo device = new SlaveInfo();
        device.sourceFile = file;
        // loadedIndex drives the loaded-device queries, while file and fileDeviceIndex drive the
        // file-based ones. The caller must make both refer to the same device.
        LoadedDeviceInfo basic = getLoadedDeviceInfo(loadedIndex);
        if (basic != null) {
            device.vendorId = basic.vendorId;
            device.productCode = basic.productCode;
            device.revision = basic.revision;
            // Only bit 0 of the native flags is kept.
            device.flagBit0 = (basic.flags & 1) != 0;
        }
        // Each text field is a separate native read. A failed read yields "" rather than null,
        // which the physics check below relies on.
        device.deviceName = getLoadedDeviceText(loadedIndex, FIELD_DEVICE_NAME);
        device.groupType = getLoadedDeviceText(loadedIndex, FIELD_GROUP_TYPE);
        device.description = getLoadedDeviceText(loadedIndex, FIELD_DESCRIPTION);
        device.hardwareVersion = getLoadedDeviceText(loadedIndex, FIELD_HARDWARE_VERSION);
        device.softwareVersion = getLoadedDeviceText(loadedIndex, FIELD_SOFTWARE_VERSION);
        device.portDescription = getLoadedDeviceText(loadedIndex, FIELD_PORT_DESCRIPTION);
        device.eepromDescription = getLoadedDeviceText(loadedIndex, FIELD_EEPROM_DESCRIPTION);
        device.physics = getLoadedDeviceText(loadedIndex, FIELD_PHYSICS);
        device.opWrSys = getLoadedDeviceText(loadedIndex, FIELD_OP_WR_SYS);
        // The check-revision text goes through parseDcSyncMode into revisionMatch, and unrecognized
        // text yields NONE.
        String checkRevisionText = getLoadedDeviceText(loadedIndex, FIELD_CHECK_REVISION);
        device.revisionMatch = parseDcSyncMode(checkRevisionText);
        // The port map is parsed only when the physics text is non-empty.
        if (!device.physics.isEmpty()) {
            device.portMap = PhysicalPortMap.parse(device.physics);
        }

        MailboxProtocols mp = getLoadedDeviceMailboxProtocols(loadedIndex);
        if (mp != null) {
            device.supportsFoE = mp.supportsFoE;
            device.supportsEoE = mp.supportsEoE;
            device.supportsCoE = mp.supportsCoE;
            device.supportsVoE = mp.supportsVoE;
            device.supportsAoE = mp.supportsAoE;
        }

        CoEDetails coe = getDeviceCoEDetails(file, fileDeviceIndex);
        if (coe != null) {
            SupportFlags sf = new SupportFlags();
            sf.supportsSdo = coe.supportsSdo;
            sf.supportsSdoInfo = coe.supportsSdoInfo;
            sf.supportsPdoAssign = coe.supportsPdoAssign;
            sf.supportsPdoConfig = coe.supportsPdoConfig;
            sf.supportsUploadStart = coe.supportsUploadStart;
            // With sdoTimeout -1, known and has are both false; with 0, known is true and has
            // false; with 500, both are true. sdoFlags follows the same rule.
            sf.hasSdoTimeout = coe.sdoTimeout > 0;
            sf.sdoTimeoutKnown = coe.sdoTimeout >= 0;
            sf.hasSdoFlags = coe.sdoFlags > 0;
            sf.sdoFlagsKnown = coe.sdoFlags >= 0;
            device.supportFlags = sf;
        }

        int[] timeouts = getFileDeviceMailboxTimeout(file, fileDeviceIndex);
        // A TimeoutConfig is attached only if at least one of the two timeouts is nonzero.
        if (timeouts != null && (timeouts[0] != 0 || timeouts[1] != 0)) {
            TimeoutConfig tc = new TimeoutConfig();
            tc.rxTimeout = timeouts[0];
            tc.txTimeout = timeouts[1];
            device.mailboxTimeout = tc;
        }

        EepromData eeprom = getDeviceEeprom(file, fileDeviceIndex);
        if (eeprom != null) {
            EepromInfo ei = new EepromInfo();
            ei.size = eeprom.eepromSize;
            ei.data = eeprom.eepromData;
            device.eeprom = ei;
        }

        BootstrapInfo bootstrap = getDeviceBootstrap(file, fileDeviceIndex);
        if (bootstrap != null) {
            AddressRange range = new AddressRange();
            range.rxMailbox = bootstrap.bootRxMailbox;
            range.rxSize = bootstrap.bootRxSize;
            range.txMailbox = bootstrap.bootTxMailbox;
            range.txSize = bootstrap.bootTxSize;
            // Bootstrap data can exist without EEPROM text; in that case an empty EepromInfo is
            // created to hold it.
            if (device.eeprom == null) {
                device.eeprom = new EepromInfo();
            }
            device.eeprom.bootstrap = range;
        }

        Integer electrical = getDeviceElectrical(file, fileDeviceIndex);
        if (electrical != null) {
            OptionalValue ov = new OptionalValue();
            ov.value = electrical;
            device.electrical = ov;
        }

        // Port descriptors are appended in the native index order.
        List<PortInfo> ports = getDevicePortInfo(file, fileDeviceIndex);
        for (PortInfo p : ports) {
            PortDescriptor pd = new PortDescriptor();
            pd.index = p.portIndex;
            pd.name = p.portName;
            pd.link = p.portLink;
            device.ports.add(pd);
        }

        // 逐个读取 DC 工作模式，直到原生返回越界。
        SyncManagerList syncList = new SyncManagerList();
        // One SyncManagerInfo is added per DC mode index until getDeviceDcOpMode returns null. The
        // list's hasSync1 becomes true if any mode declares SYNC1.
        for (int i = 0; ; i++) {
            DcOpMode m = getDeviceDcOpMode(file, fileDeviceIndex, i);
            if (m == null) {
                break;
            }
            SyncManagerInfo smi = new SyncManagerInfo();
            smi.dcMode = m.dcMode;
            smi.cycleTime0 = m.cycleTime0;
            smi.sync0Type = m.sync0Type;
            smi.shift0 = m.shift0;
            smi.cycleTime1 = m.cycleTime1;
            smi.sync1Type = m.sync1Type;
            smi.shift1 = m.shift1;
            if (m.hasSync1) {
                syncList.hasSync1 = true;
            }
            syncList.entries.add(smi);
        }
        // dcOpModes stays unset when no mode was read.
        if (!syncList.entries.isEmpty()) {
            device.dcOpModes = syncList;
        }

        return device;
    }

    /**
     * 已加载文件元数据：该文件的首个 loaded-index 与其下连续设备条目数。
     */
    public static final class LoadedFileInfo {
        /**
         * index is the file's first global loaded index, count its number of devices, and loaded
         * marks a successful match.
         */
        public int index;
        public int count;
        public boolean loaded;

        /**
         * Every field keeps its zero value: index 0, count 0, loaded false.
         */
        static LoadedFileInfo empty() {
            return new LoadedFileInfo();
        }
    }

    /**
     * 已加载设备的基本信息(与 {@code EcEsi_GetLoadedDeviceInfo} 输出对齐)。
     */
    public static final class LoadedDeviceInfo {
        /**
         * Identity values are copied unmasked from native ints, so a value with the top bit set
         * appears negative here.
         */
        public int vendorId;
        public int productCode;
        public int revision;
        public int flags;
        public String deviceName = "";
    }

    /**
     * 邮箱协议支持标记(与 {@code EcEsi_GetLoadedDeviceMailboxProtocols} 对齐)。
     */
    public static final class MailboxProtocols {
        public boolean supportsFoE;
        public boolean supportsEoE;
        public boolean supportsCoE;
        public boolean supportsSoE;
        public boolean supportsVoE;
        public boolean supportsAoE;

        /**
         * Bits: SoE 0x01, EoE 0x02, FoE 0x04, CoE 0x08, VoE 0x10, AoE 0x20. For example, CoE plus
         * FoE gives 0x0C.
         */
        public int toBitmask() {
            int mask = 0;
            if (supportsSoE) {
                mask |= 0x01;
            }
            if (supportsEoE) {
                mask |= 0x02;
            }
            if (supportsFoE) {
                mask |= 0x04;
            }
            if (supportsCoE) {
                mask |= 0x08;
            }
            if (supportsVoE) {
                mask |= 0x10;
            }
            if (supportsAoE) {
                mask |= 0x20;
            }
            return mask;
        }
    }

    /**
     * 某 DC 工作模式的 SYNC0/SYNC1 信息(对应 {@code EcEsi_GetDeviceDcOpMode})。
     */
    public static final class DcOpMode {
        public int dcMode;
        public long cycleTime0;
        /**
         * The default of 1 applies only to instances that getDeviceDcOpMode has not filled, since
         * that method overwrites both sync types.
         */
        public int sync0Type = 1;
        public long shift0;
        public long cycleTime1;
        public int sync1Type = 1;
        public long shift1;
        public boolean hasSync1;
    }

    /**
     * 单个 SM 详情(对应 {@code EcEsi_GetDeviceSmDetail})。
     */
    public static final class SmDetail {
        public int smIndex;
        public String smName = "";
        /**
         * Numeric SM fields hold unsigned values already masked by getDeviceSmDetails.
         */
        public int startAddress;
        public int smLength;
        public int smControl;
        public boolean smEnabled;
        public int smType;
        public int smFlags;
    }

    /**
     * 单个 PDO 详情(对应 {@code EcEsi_GetDevicePdoDetail})。
     */
    public static final class PdoDetail {
        public int pdoIndex;
        public String pdoName = "";
        public boolean fixed;
        public boolean mandatory;
        public int smAssignment;
        public int entryCount;
    }

    /**
     * 已加载设备的 PDO Entry 信息(取自 EsiPdoEntry 镜像结构体)。
     */
    public static final class PdoEntryInfo {
        /**
         * index and subIndex hold unsigned 16-bit and 8-bit values masked from the mirror's short
         * and byte fields.
         */
        public int index;
        public int subIndex;
        public int bitLength;
        public String entryName = "";
        public String typeName = "";
    }

    /**
     * 已加载设备的 OD 对象信息(取自 EsiOdObject 镜像结构体)。
     */
    public static final class OdObjectInfo {
        public int index;
        public int bitSize;
        public int dataType;
        public int objectCode;
        public int maxSub;
        public int access;
        public int pdoMapping;
        /**
         * Copied from entry_count without masking.
         */
        public int entryCount;
        public String objectName = "";
        public String objectTypeName = "";
    }

    /**
     * 已加载设备的 OD 对象子项信息(取自 EsiOdEntry 镜像结构体)。
     */
    public static final class OdEntryInfo {
        public int subIndex;
        public int bitLength;
        public int bitOffset;
        public int dataType;
        public int access;
        public int pdoMapping;
        public String entryName = "";
        public String entryTypeName = "";
    }

    /**
     * EEPROM 信息(对应 {@code EcEsi_GetDeviceEeprom})。
     */
    public static final class EepromData {
        public int eepromSize;
        /**
         * Decoded UTF-8 text limited to the length the second native call reported.
         */
        public String eepromData = "";
    }

    /**
     * Bootstrap 邮箱地址(对应 {@code EcEsi_GetDeviceBootstrap})。
     */
    public static final class BootstrapInfo {
        public int bootRxMailbox;
        public int bootRxSize;
        public int bootTxMailbox;
        public int bootTxSize;
    }

    /**
     * CoE 详细支持标记(对应 {@code EcEsi_GetDeviceCoEDetails})。
     */
    public static final class CoEDetails {
        public boolean supportsSdo;
        public boolean supportsSdoInfo;
        public boolean supportsPdoAssign;
        public boolean supportsPdoConfig;
        public boolean supportsUploadStart;
        /**
         * Raw native values; buildEsiDevice reads negative ones as unknown and positive ones as
         * present.
         */
        public int sdoTimeout;
        public int sdoFlags;
    }

    /**
     * 匹配结果: deviceIndex 是文件内序号, fileDeviceIndex 是全局 loaded-index。
     */
    public static final class DeviceMatch {
        /**
         * fileDeviceIndex always equals LoadedFileInfo.index plus deviceIndex for the file that
         * was matched.
         */
        public int deviceIndex;
        public int fileDeviceIndex;
    }

    /**
     * Port 信息(对应 {@code EcEsi_GetDevicePortInfo})。
     */
    public static final class PortInfo {
        /**
         * The enumeration position that was passed to the native port query.
         */
        public int portIndex;
        public String portName = "";
        public String portLink = "";
    }
}
