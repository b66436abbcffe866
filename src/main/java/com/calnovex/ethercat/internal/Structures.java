/*
 * Maps native C layouts onto JNA structures so native memory can be copied into Java fields, and
 * adds bit-mask constants and a helper for the master's group configuration block. Each structure
 * fixes its field order with FieldOrder. Some are packed with ALIGN_NONE, while others use default
 * platform alignment plus explicit padding fields. Constructors taking a Pointer map onto existing
 * native memory and read it at once. GroupConfigAccessor reads a group by passing the raw 160-byte
 * block to a native parser. Its setters patch the caller's array directly, so a later read of the
 * same array sees the change.
 */
package com.calnovex.ethercat.internal;

import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * EtherCAT 结构体定义（Java 封装）
 * <p>
 * 该类集中定义与 native 交互的 JNA Structure。
 * 说明：
 * 1) 为保证 native 调用内存布局兼容，结构字段顺序与 C 端保持一致；
 * 2) 尽量提供显式 field order，避免某些平台默认对齐差异。
 */
public class Structures {
    /**
     * Used as the element count of four counter arrays in InternalDiagnostics, so changing it
     * changes that structure's native size: 2048 ints take 8192 bytes and 2048 shorts take 4096
     * bytes.
     */
    public static final int DEFAULT_CAPACITY=2048;

    /**
     * Single-bit masks for 16-bit fields; they combine with bitwise OR, e.g. FLAG_1 | FLAG_4 gives
     * 0x5, and a bit is tested with (value & FLAG_4) != 0.
     */
    public static final short FLAG_1 = 0x1;
    public static final short FLAG_2 = 0x2;
    public static final short FLAG_4 = 0x4;
    public static final short FLAG_8 = 0x8;
    public static final short FLAG_16 = 0x10;
    public static final short FLAG_32 = 0x20;

    /**
     * Same bit values as the short masks, typed as byte for byte-sized fields; every value fits in
     * the positive byte range, so the casts keep the value unchanged.
     */
    public static final byte BYTE_FLAG_1 = (byte) 0x1;
    public static final byte BYTE_FLAG_2 = (byte) 0x2;
    public static final byte BYTE_FLAG_4 = (byte) 0x4;
    public static final byte BYTE_FLAG_8 = (byte) 0x8;
    public static final byte BYTE_FLAG_16 = (byte) 0x10;
    public static final byte BYTE_FLAG_32 = (byte) 0x20;

    /**
     * Private constructor: the class only groups constants and nested types.
     */
    private Structures() {}

    /**
     * Uses default platform alignment: the five ints end at byte 20, so where 8-byte values are
     * 8-aligned the first long starts at offset 24 after 4 padding bytes.
     */
    @Structure.FieldOrder({"ReadCount","WriteCount","ErrorCount","TotalBytesRead","TotalBytesWritten","LastCycleTimeNs","MinCycleTimeNs","MaxCycleTimeNs","AvgCycleTimeNs"})
    public static class PDOStats extends Structure {
        public int ReadCount;
        public int WriteCount;
        public int ErrorCount;
        public int TotalBytesRead;
        public int TotalBytesWritten;
        public long LastCycleTimeNs;
        public long MinCycleTimeNs;
        public long MaxCycleTimeNs;
        public long AvgCycleTimeNs;

        public PDOStats(){}
        // Maps the structure onto the native memory at p, then read() copies the current native
        // contents into the Java fields; every Pointer constructor in this class follows this
        // pattern.
        public PDOStats(Pointer p){ super(p); this.read(); }
    }

    // --- 网络信息结构 ---
    // 用于封装从底层 C 代码获取的网络接口的详细信息。
    @Structure.FieldOrder({ "name", "desc", "slaveNum", "redundantSlaveNum", "boundProtocol" })
    public static class NetworkInfo extends Structure {
        // Inline fixed-length buffers; JNA sizes the layout from the array length, so swapping in
        // an array of another length breaks the match with native.
        public byte[] name = new byte[128];
        public byte[] desc = new byte[128];
        public short slaveNum;
        public short redundantSlaveNum;
        public short boundProtocol;

        // ALIGN_NONE packs the fields with no padding: 128 + 128 + 2 + 2 + 2 gives 262 bytes, so
        // the native side must use the same packed layout.
        public NetworkInfo(){super(ALIGN_NONE);}
        public NetworkInfo(Pointer p){ super(p,ALIGN_NONE); this.read(); }
    }

    // --- 通信统计结构 ---
    // 包含主站通信性能指标，如循环次数、成功率、周期时间等。
    @Structure.FieldOrder({"total_cycles","successful_cycles","failed_cycles","timeout_cycles","average_cycle_time_us","max_cycle_time_us","min_cycle_time_us"})
    public static class CommunicationStats extends Structure {
        // Four ints fill 16 bytes, so the doubles start 8-aligned at offset 16 and default
        // alignment adds no padding.
        public int total_cycles;
        public int successful_cycles;
        public int failed_cycles;
        public int timeout_cycles;
        public double average_cycle_time_us;
        public double max_cycle_time_us;
        public double min_cycle_time_us;
        public CommunicationStats(){}
        public CommunicationStats(Pointer p){ super(p); this.read(); }
    }

    // --- 从站信息结构 ---
    // 描述单个从站的设备信息，包括其供应商ID、产品码等。
    @Structure.FieldOrder({"vendor_id","product_code","revision_number","serial_number","device_name","vendor_name","sync_manager_count","fmmu_count","supports_coe","supports_foe","supports_eoe","supports_soe"})
    public static class SlaveInfo extends Structure {
        // Packed layout: 16 bytes of ids, two 64-byte name buffers, two shorts and four flag
        // bytes, 152 bytes in total.
        public int vendor_id;
        public int product_code;
        public int revision_number;
        public int serial_number;
        // Raw bytes as delivered by native code; no conversion to String is done here.
        public byte[] device_name = new byte[64];
        public byte[] vendor_name = new byte[64];
        public short sync_manager_count;
        public short fmmu_count;
        public byte supports_coe;
        public byte supports_foe;
        public byte supports_eoe;
        public byte supports_soe;

        public SlaveInfo(){super(ALIGN_NONE);}
        public SlaveInfo(Pointer p){ super(p,ALIGN_NONE); this.read(); }
        // Any non-zero byte counts as supported, so 1 and 2 both give true; the same rule holds
        // for the other three helpers.
        public boolean supportsCoe(){ return supports_coe!=0; }
        public boolean supportsFoe(){ return supports_foe!=0; }
        public boolean supportsEoe(){ return supports_eoe!=0; }
        public boolean supportsSoe(){ return supports_soe!=0; }
    }

    // --- 实时性能统计结构 ---
    // 用于报告实时性能指标，如当前周期时间、抖动、丢帧等。
    @Structure.FieldOrder({"current_cycle_time_us","jitter_us","lost_frames","corrupted_frames","bus_utilization"})
    public static class RealtimeStats extends Structure {
        // The two doubles fill 16 bytes and the two ints 8 more, so bus_utilization lands
        // 8-aligned at offset 24 without padding.
        public double current_cycle_time_us;
        public double jitter_us;
        public int lost_frames;
        public int corrupted_frames;
        public double bus_utilization;
        public RealtimeStats(){}
        public RealtimeStats(Pointer p){ super(p); this.read(); }
    }

    // --- 原生结构 ---
    // 以下结构映射底层 C 结构，用于与底层进行交互。

    @Structure.FieldOrder({"StartAddr","SMlength","SMflags"})
    public static class EcSmt extends Structure {
        // Packed to 8 bytes: 2 + 2 + 4.
        public short StartAddr;
        public short SMlength;
        public int SMflags;
        public EcSmt(){super(ALIGN_NONE);}
        public EcSmt(Pointer p){ super(p,ALIGN_NONE); this.read(); }
    }

    @Structure.FieldOrder({"LogStart","LogLength","LogStartbit","LogEndbit","PhysStart","PhysStartBit","FMMUtype","FMMUactive","unused1","unused2"})
    public static class EcFmmut extends Structure {
        // Packed to 16 bytes: 4 + 2 + 1 + 1 + 2 + 1 + 1 + 1 + 1 + 2; unused1 and unused2 are real
        // fields so their bytes stay in the layout.
        public int LogStart;
        public short LogLength;
        public byte LogStartbit;
        public byte LogEndbit;
        public short PhysStart;
        public byte PhysStartBit;
        public byte FMMUtype;
        public byte FMMUactive;
        public byte unused1;
        public short unused2;
        public EcFmmut(){super(ALIGN_NONE);}
        public EcFmmut(Pointer p){ super(p,ALIGN_NONE); this.read(); }
    }

    @Structure.FieldOrder({"bits","_padIo1","bytes","ptr","offset","startbit","_padIo2","_padIo3"})
    public static class SlaveIoDesc extends Structure {
        // Padding is spelled out as fields under default alignment: with 8-byte pointers, bits,
        // _padIo1 and bytes fill 8 bytes, ptr sits at offset 8, offset at 16, and the three
        // trailing bytes round the size to 24.
        public short bits;
        public short _padIo1;
        public int bytes;
        // An address in native memory, valid only in the process that produced it; nothing here
        // dereferences it.
        public Pointer ptr;
        public int offset;
        public byte startbit;
        public byte _padIo2;
        public short _padIo3;
        public SlaveIoDesc(){}
        public SlaveIoDesc(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"capable","_padFsoe1","_padFsoe2","connection","smContext","connectionId","safetyAddress","safeInputSize","safeOutputSize","pdoInputOffset","pdoOutputOffset"})
    public static class SlaveFsoe extends Structure {
        // capable and the two pad fields fill 4 bytes; with 8-byte pointers, default alignment
        // adds 4 more bytes so connection starts at offset 8.
        public byte capable;
        public byte _padFsoe1;
        public short _padFsoe2;
        public Pointer connection;
        public Pointer smContext;
        public short connectionId;
        public short safetyAddress;
        public short safeInputSize;
        public short safeOutputSize;
        public int pdoInputOffset;
        public int pdoOutputOffset;

        public SlaveFsoe(){}
        public SlaveFsoe(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"length","writeOffset","readLength","readOffset","supportedProto","cnt","_padMbx"})
    public static class SlaveMailbox extends Structure {
        // Five shorts and two bytes give 12 bytes with no implicit padding.
        public short length;
        public short writeOffset;
        public short readLength;
        public short readOffset;
        public short supportedProto;
        public byte cnt;
        public byte _padMbx;
        public SlaveMailbox(){}
        public SlaveMailbox(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"reservedSii","read8Byte","pdi"})
    public static class SlaveEepromConfig extends Structure {
        public short reservedSii;
        public byte read8Byte;
        public byte pdi;
        public SlaveEepromConfig(){}
        public SlaveEepromConfig(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"state","rmpState","instateEx","_padHandler"})
    public static class SlaveHandler extends Structure {
        public int state;
        public int rmpState;
        public short instateEx;
        public short _padHandler;
        public SlaveHandler(){}
        public SlaveHandler(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"vendorId","productId","revision","serial","itype","dtype"})
    public static class SlaveIdentity extends Structure {
        // Four ints and two shorts give 20 bytes, the block that SlaveMetadata embeds first.
        public int vendorId;
        public int productId;
        public int revision;
        public int serial;
        public short itype;
        public short dtype;
        public SlaveIdentity(){}
        public SlaveIdentity(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"identity","groupName","deviceName","smCount"})
    public static class SlaveMetadata extends Structure {
        // A nested Structure field is embedded by value, so the identity's 20 bytes sit inline at
        // offset 0 rather than behind a pointer.
        public SlaveIdentity identity = new SlaveIdentity();
        // 41-byte arrays: after the 20-byte identity both names end at offset 102, which is even,
        // so smCount needs no padding; the size then rounds up to 104.
        public byte[] groupName = new byte[41];
        public byte[] deviceName = new byte[41];
        public short smCount;
        public SlaveMetadata(){}
        public SlaveMetadata(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"isOptional","supportsFrameRepeat","mailboxSide","coeDetails","foeDetails","eoeDetails","soeDetails"})
    public static class SlaveCapabilities extends Structure {
        public byte isOptional;
        public byte supportsFrameRepeat;
        public byte mailboxSide;
        public byte coeDetails;
        public byte foeDetails;
        public byte eoeDetails;
        public byte soeDetails;
        public SlaveCapabilities(){}
        public SlaveCapabilities(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"assignmentEnabled","configurationEnabled","configInitialized","supportsCompleteAccess"})
    public static class SlavePdoConfig extends Structure {
        public byte assignmentEnabled;
        public byte configurationEnabled;
        public byte configInitialized;
        public byte supportsCompleteAccess;
        public SlavePdoConfig(){}
        public SlavePdoConfig(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"ebusCurrent","blockLrw","group","isLost","freerunDemoted","mbxHealth","healthAlstatuscode","healthDegradedCount","healthProbeUs"})
    public static class SlaveRuntime extends Structure {
        // The five byte fields end at offset 7, so default alignment puts healthAlstatuscode at 8;
        // padding before the later fields depends on the platform's alignment for 64-bit values.
        public short ebusCurrent;
        public byte blockLrw;
        public byte group;
        public byte isLost;
        public byte freerunDemoted;
        public byte mbxHealth;
        public short healthAlstatuscode;
        public int healthDegradedCount;
        public long healthProbeUs;

        public SlaveRuntime(){}
        public SlaveRuntime(Pointer p){ super(p); this.read(); }
        // Any non-zero isLost byte reads as true.
        public boolean isLost(){ return isLost!=0; }
    }

    @Structure.FieldOrder({"smType","smAppLength","fmmuFunc","fmmuUnused"})
    public static class SlaveSmFmmu extends Structure {
        // Inline arrays of 8, 8 and 4 elements; replacing one with an array of another length
        // breaks the layout JNA computed.
        public byte[] smType = new byte[8]; // uint8[8]
        public short[] smAppLength = new short[8]; // uint16[8]
        public byte[] fmmuFunc = new byte[4]; // 0..3
        public byte fmmuUnused;
        public SlaveSmFmmu(){}
        public SlaveSmFmmu(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"in","inFull","overrun"})
    public static class SlaveProtoMbx extends Structure {
        // Default alignment inserts 3 padding bytes after inFull so overrun is 4-aligned; with
        // 8-byte pointers the structure is 16 bytes.
        public Pointer in; // pointer
        public byte inFull; // small bool
        public int overrun;

        public SlaveProtoMbx(){}
        public SlaveProtoMbx(Pointer p){ super(p); this.read(); }
        // Any non-zero inFull byte reads as true.
        public boolean isInFull(){ return inFull!=0; }
    }

    @Structure.FieldOrder({"hasDc","phyType","linkCount","activePorts","consumedPorts","_padTopo","parent","parentPort","entryPort"})
    public static class SlaveTopology extends Structure {
        // The six bytes up to _padTopo put parent at offset 6, already 2-aligned, and the two
        // trailing bytes make 10 bytes in total.
        public byte hasDc;
        public byte phyType;
        public byte linkCount;
        public byte activePorts;
        public byte consumedPorts;
        public byte _padTopo;
        public short parent;
        public byte parentPort;
        public byte entryPort;
        public SlaveTopology(){}
        public SlaveTopology(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"recvtime","propagationDelay","next","prev","cycle0","cycle1","shift","active","_padDc"})
    public static class SlaveDc extends Structure {
        // recvtime takes 16 bytes, so propagationDelay sits at 16, next and prev at 20 and 22,
        // cycle0, cycle1 and shift at 24, 28 and 32, and active with _padDc close the structure at
        // 40 bytes.
        public int[] recvtime = new int[4]; // int32_t recvtime[4]
        public int propagationDelay; // int32
        public short next;
        public short prev;
        public int cycle0; // int32
        public int cycle1; // int32
        public int shift; // int32
        public short active;
        public short _padDc;

        public SlaveDc(){}
        public SlaveDc(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({
        "state","ALstatuscode","configadr","aliasadr","fsoe","output","input","SM","FMMU","smFmmu","mbx","topo","dc","eepromConfig","runtime","PO2SOconfig","handler","coe","soe","foe","eoe","voe","aoe","mbxstatus","metadata","pdoConfig","capabilities"
    })
    /**
     * 从站结构体布局
     * <p>
     * 注意：该结构体包含指针字段，其值仅在当前进程内有效。
     */
    public static class EcSlave extends Structure {
        // Fields are laid out in FieldOrder; each nested Structure is embedded by value, so its
        // size and alignment shift every later field, while Pointer fields such as PO2SOconfig and
        // mbxstatus take only pointer width.
        public short state;
        public short ALstatuscode;
        public short configadr;
        public short aliasadr;
        public SlaveFsoe fsoe = new SlaveFsoe();
        public SlaveIoDesc output = new SlaveIoDesc();
        public SlaveIoDesc input = new SlaveIoDesc();
        // SM and FMMU are kept as opaque 64-byte blocks; nothing here interprets their contents.
        public byte[] SM = new byte[64];
        public byte[] FMMU = new byte[64];
        public SlaveSmFmmu smFmmu = new SlaveSmFmmu();
        public SlaveMailbox mbx = new SlaveMailbox();
        public SlaveTopology topo = new SlaveTopology();
        public SlaveDc dc = new SlaveDc();
        public SlaveEepromConfig eepromConfig = new SlaveEepromConfig();
        public SlaveRuntime runtime = new SlaveRuntime();
        public Pointer PO2SOconfig;
        public SlaveHandler handler = new SlaveHandler();
        // The six protocol mailbox slots from coe to aoe are separate embedded copies of one
        // layout, occupying consecutive blocks.
        public SlaveProtoMbx coe = new SlaveProtoMbx();
        public SlaveProtoMbx soe = new SlaveProtoMbx();
        public SlaveProtoMbx foe = new SlaveProtoMbx();
        public SlaveProtoMbx eoe = new SlaveProtoMbx();
        public SlaveProtoMbx voe = new SlaveProtoMbx();
        public SlaveProtoMbx aoe=new SlaveProtoMbx();

        public Pointer mbxstatus;

        public SlaveMetadata metadata = new SlaveMetadata();
        public SlavePdoConfig pdoConfig = new SlavePdoConfig();
        public SlaveCapabilities capabilities = new SlaveCapabilities();

        public EcSlave(){}
        // read() fills the whole tree: the nested structures and arrays are all copied from native
        // memory in one call.
        public EcSlave(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"State","ALstatuscode","slavecount","LoopCycle","DcCycle","DCtime","IOmap","iomap_mutex","IOmap_buffer","buffer_version","buffer_dirty","mutex_protection","pdo_cpu_affinity","dc_auto_shift_enabled","use_udp","adaptive_timeout_enabled","overlapping_groups","packed_mode","frame_high_priority","vlan_id","vlan_priority","timeout_init_to_preop","timeout_preop_to_safeop","timeout_safeop_to_op","wd_pd_timeout_ms","wd_pdi_timeout_ms","filter_threshold","frame_repeat_count","active_group_count","_group_pad","group_config_raw"})
    /**
     * 主站状态结构体布局
     * <p>
     * 注意：该结构体包含指针字段，其值仅在当前进程内有效。
     */
    public static class EcState extends Structure {
        // Two 64 KiB arrays sit inline, so each instance holds more than 131072 bytes of field
        // data, and every read() copies all of it.
        public short State;
        public short ALstatuscode;
        public int slavecount;
        public int LoopCycle;
        public int DcCycle;
        public long DCtime;
        public byte[] IOmap = new byte[65536];
        public Pointer iomap_mutex;
        public byte[] IOmap_buffer = new byte[65536];
        public int buffer_version;
        // Nine one-byte flags follow the 4-aligned buffer_version and end at an odd offset, so
        // default alignment puts one padding byte before vlan_id and three after vlan_priority.
        public byte buffer_dirty;
        public byte mutex_protection;
        public byte pdo_cpu_affinity;
        public byte dc_auto_shift_enabled;
        public byte use_udp;
        public byte adaptive_timeout_enabled;
        public byte overlapping_groups;
        public byte packed_mode;
        public byte frame_high_priority;
        public short vlan_id;
        public byte vlan_priority;
        public int timeout_init_to_preop;
        public int timeout_preop_to_safeop;
        public int timeout_safeop_to_op;
        public short wd_pd_timeout_ms;
        public short wd_pdi_timeout_ms;
        public int filter_threshold;
        // These two bytes and the two-byte _group_pad make four bytes after filter_threshold, so
        // group_config_raw starts on a 4-byte boundary.
        public byte frame_repeat_count;
        public byte active_group_count;
        // group_config_raw below is 160 bytes, eight 20-byte entries: CONFIG_SIZE in
        // GroupConfigAccessor.
        public byte[] _group_pad = new byte[2];
        /** 分组配置原始字节块（不透明）。 */
        public byte[] group_config_raw = new byte[GroupConfigAccessor.CONFIG_SIZE];
        /**
         * 返回结构体布局中指定字段的内存偏移量（字节）。
         *
         * @param fieldName 字段名
         * @return 字节偏移量
         */
        public static int offsetOf(String fieldName) {
            // Builds a throwaway instance so JNA computes the layout for the current platform,
            // e.g. "State" gives 0, "slavecount" 4, "DCtime" 16 and "IOmap" 24 under default
            // alignment.
            return new EcState().fieldOffset(fieldName);
        }
        public EcState(){}
        public EcState(Pointer p){ super(p); this.read(); }
    }

    @Structure.FieldOrder({"CacheCnt","RTcnt","cycle_count","ErrorCacheCnt","ErrorCnt","WKC","ExpectedWKC","CycleTimeSpan","frame_errors","lost_frames","checksum_errors","timeout_frames","rx_error_count","tx_error_count","lost_link_count","invalid_frame_count","working_counter_errors","consecutive_wkc_errors","total_wkc_mismatches","cycle_start_time","cycle_time_accumulator","last_snapshot_time","snapshot_cycle_count","last_cycle_time_us","jitter_accumulator","max_jitter_in_second","jitter_sample_count"})
    public static class InternalDiagnostics extends Structure {
        // WKC and ExpectedWKC together fill four bytes, keeping CycleTimeSpan 4-aligned without
        // padding.
        public int CacheCnt;
        public int RTcnt;
        public int cycle_count;
        public int ErrorCacheCnt;
        public int ErrorCnt;
        public short WKC;
        public short ExpectedWKC;
        public int CycleTimeSpan;
        public int frame_errors;
        public int lost_frames;
        public int checksum_errors;
        public int timeout_frames;
        // The four arrays sized by DEFAULT_CAPACITY dominate the layout: 2 × 8192 + 2 × 4096 =
        // 24576 bytes.
        public int[] rx_error_count=new int[DEFAULT_CAPACITY];
        public int[] tx_error_count=new int[DEFAULT_CAPACITY];
        public short[] lost_link_count=new short[DEFAULT_CAPACITY];
        public short[] invalid_frame_count=new short[DEFAULT_CAPACITY];
        public short working_counter_errors;
        public short consecutive_wkc_errors;
        public int total_wkc_mismatches;
        public long cycle_start_time;
        public double cycle_time_accumulator;
        public long last_snapshot_time;
        public int snapshot_cycle_count;
        public double last_cycle_time_us;
        public double jitter_accumulator;
        public double max_jitter_in_second;
        public int jitter_sample_count;

        public InternalDiagnostics(){}
        public InternalDiagnostics(Pointer p){ super(p); this.read(); }
    }


    @Structure.FieldOrder({"EnableCrc","StrictMode","AutoAppendCrc","ExpectedCrc","CrcProgressCallback","CrcCallbackUserdata","Reserved"})
    public static class FoEOptions extends Structure {
        // Packed: the three flag bytes put ExpectedCrc at offset 3, and with 8-byte pointers the
        // total is 3 + 4 + 8 + 8 + 32 = 55 bytes.
        public byte   EnableCrc;
        public byte   StrictMode;
        public byte   AutoAppendCrc;
        public int   ExpectedCrc;
        public Pointer CrcProgressCallback;   // progress callback, NULL by default
        public Pointer CrcCallbackUserdata;   // void*, NULL by default
        // The length must stay 8, the size this layout assumes; defaults() replaces it with a
        // fresh zeroed array of the same length.
        public int[] Reserved = new int[8];

        public FoEOptions() {
            super(ALIGN_NONE);
        }
        public FoEOptions(Pointer p) {
            super(p, ALIGN_NONE);
            this.read();
        }

        // Returns a new instance on each call, so callers can change its fields without affecting
        // other callers; the two flags set to 1 are StrictMode and AutoAppendCrc.
        public static FoEOptions defaults() {
            FoEOptions opt = new FoEOptions();
            opt.EnableCrc           = 0;
            opt.StrictMode          = 1;
            opt.AutoAppendCrc       = 1;
            opt.ExpectedCrc         = 0;
            opt.CrcProgressCallback = com.sun.jna.Pointer.NULL;
            opt.CrcCallbackUserdata = com.sun.jna.Pointer.NULL;
            opt.Reserved            = new int[8];
            return opt;
        }

    }

    /**
     * 组配置相关数值的简单数据容器。
     */
    public static class GroupConfigBuffer {
        public int[] valuesA;
        public int[] valuesB;
        public int[] valuesC;
        public int countA;
        public int countB;
        public int countC;
        public int offsetD;
        public int offsetE;
        public int offsetF;
    }

    /**
     * 组配置原始字节块（8 组，每组 20 字节）的读写工具。
     * <p>
     * 读取经由 native 解析，写入直接修改字节块中对应组的字节。
     */
    public static class GroupConfigAccessor{
        /**
         * Group gi starts at byte gi × 20, e.g. group 3 at byte 60; CONFIG_SIZE is 8 × 20 = 160.
         */
        private static final int ENTRY_SIZE   = 20;
        private static final int MAX_GROUPS   = 8;
        private static final int CONFIG_SIZE  = MAX_GROUPS * ENTRY_SIZE;
        /** native 侧每个组结构的大小（字节），填入各元素的 size 字段。 */
        private static final int NATIVE_ENTRY_SIZE = 36;

        /** 由 native 解析配置块，返回指定组的结构；组号越界或该组不存在时返回 null。 */
        private static CalnovexCore.EcGroupConfigNative readNativeGroup(byte[] cfg, int gi) {
            // An out-of-range group number returns null here instead of throwing; the public
            // readers turn that null into 0 or false.
            if (gi < 0 || gi >= MAX_GROUPS) return null;
            byte[] src = cfg;
            // 不足 160 字节时补零到完整大小
            if (src == null || src.length < CONFIG_SIZE) {
                // A null or short input is zero-filled to 160 bytes in a copy, leaving the
                // caller's array untouched: a 100-byte cfg covers groups 0 to 4 and leaves groups
                // 5 to 7 all zero. An input of 160 bytes or more is passed as is, with its full
                // length.
                src = new byte[CONFIG_SIZE];
                if (cfg != null) System.arraycopy(cfg, 0, src, 0, Math.min(cfg.length, CONFIG_SIZE));
            }
            // toArray allocates the eight structures in one contiguous native block, the form a C
            // array argument needs.
            CalnovexCore.EcGroupConfigNative[] arr = (CalnovexCore.EcGroupConfigNative[])
                (new CalnovexCore.EcGroupConfigNative()).toArray(MAX_GROUPS);
            // Done before the native call so the value is already in place when the elements are
            // handed over.
            for (int i = 0; i < arr.length; i++) arr[i].size = NATIVE_ENTRY_SIZE;
            // The result n is treated as the number of entries filled; MAX_GROUPS tells the call
            // how many entries the array holds, and the last argument is null.
            int n = CalnovexCoreInternal.INSTANCE.D_1926(src, src.length, arr, MAX_GROUPS, null);
            // Example: with n = 3, gi = 2 returns a group and gi = 5 returns null; a zero or
            // negative n gives null for every valid gi.
            if (n <= gi) return null;
            // read() copies the first n entries from native memory into their Java fields before
            // arr[gi] is returned.
            for (int i = 0; i < n; i++) arr[i].read();
            return arr[gi];
        }

        /**
         * 读取指定组的 enabled 状态。
         * @param cfg 组配置原始块
         * @param gi 组编号 0..7
         * @return 是否启用
         */
        public static boolean isGroupEnabled(byte[] cfg,int gi){
            // Each reader call parses the whole block again through native code; a missing group
            // and a disabled one both give false.
            CalnovexCore.EcGroupConfigNative g=readNativeGroup(cfg,gi);
            return g!=null && g.enabled!=0;
        }

        /**
         * 参数校验：gi 范围 + cfg 可写
         */
        private static void checkGroupArgs(byte[] cfg, int gi) {
            // Setters check strictly where readers fall back: a bad group number throws
            // IllegalArgumentException, and a null or shorter-than-160-byte array throws
            // IllegalStateException because there is no full block to patch.
            if (gi < 0 || gi >= MAX_GROUPS) {
                throw new IllegalArgumentException(
                    "组号超出合法范围 0.." + (MAX_GROUPS - 1) + " (EC_GROUP_CONFIG_MAX_GROUPS), 收到: " + gi);
            }
            if (cfg == null || cfg.length < CONFIG_SIZE) {
                throw new IllegalStateException(
                    "组配置原始块不可写: 需要 " + CONFIG_SIZE + " 字节"
                    + ", 收到: " + (cfg == null ? "null" : cfg.length + " 字节"));
            }
        }

        /** 设置组启用状态 (enabled 字段: 0/1) */
        public static void setGroupEnabled(byte[] cfg, int gi, boolean v) {
            checkGroupArgs(cfg, gi);
            // Writes straight into the caller's array at the entry start, e.g. gi = 2 sets byte
            // 40; since the array is at least 160 bytes, a later read parses this same array and
            // sees the change.
            cfg[gi * ENTRY_SIZE + 0] = (byte) (v ? 1 : 0);
        }

        /** 读取组周期分频 (cycle_divider, u8) */
        public static int getCycleDivider(byte[] cfg, int gi) {
            CalnovexCore.EcGroupConfigNative g = readNativeGroup(cfg, gi);
            // The & 0xFF mask turns the stored byte into 0..255, e.g. byte -56 reads as 200; a
            // missing group reads as 0.
            return g != null ? (g.cycle_divider & 0xFF) : 0;
        }
        /** 设置组周期分频 (u8, 范围 0..255) */
        public static void setCycleDivider(byte[] cfg, int gi, int v) {
            checkGroupArgs(cfg, gi);
            // The range check makes the byte cast reversible: 200 is stored as byte -56 and reads
            // back as 200, while 256 is rejected instead of wrapping to 0.
            if (v < 0 || v > 0xFF) {
                throw new IllegalArgumentException("组周期分频超出 u8 合法范围 0..255, 收到: " + v);
            }
            // Byte 1 of the entry, e.g. gi = 3 writes index 61.
            cfg[gi * ENTRY_SIZE + 1] = (byte) v;
        }

        /** 读取期望 WKC (expected_wkc, u16) */
        public static int getExpectedWkc(byte[] cfg, int gi) {
            CalnovexCore.EcGroupConfigNative g = readNativeGroup(cfg, gi);
            // The 16-bit mask gives 0..65535, so a short of -1 reads as 65535; 0 also stands for a
            // missing group.
            return g != null ? (g.expected_wkc & 0xFFFF) : 0;
        }

        /** 读取组内从站数 (slave_count, u16) */
        public static int getSlaveCount(byte[] cfg, int gi) {
            CalnovexCore.EcGroupConfigNative g = readNativeGroup(cfg, gi);
            // Same 16-bit masking; a missing group and a group with no slaves both read as 0.
            return g != null ? (g.slave_count & 0xFFFF) : 0;
        }
        /** 读取组是否满足帧重复条件 (frame_repeat_eligible) */
        public static boolean isFrameRepeatEligible(byte[] cfg, int gi) {
            CalnovexCore.EcGroupConfigNative g = readNativeGroup(cfg, gi);
            return g != null && g.frame_repeat_eligible != 0;
        }
        /** 设置帧重复条件 (frame_repeat_eligible: 0/1) */
        public static void setFrameRepeatEligible(byte[] cfg, int gi, boolean v) {
            checkGroupArgs(cfg, gi);
            // Byte 6 of the entry, e.g. gi = 1 writes index 26.
            cfg[gi * ENTRY_SIZE + 6] = (byte) (v ? 1 : 0);
        }

        /** 读取组实际 WKC (actual_wkc, u16) */
        public static int getActualWkc(byte[] cfg, int gi) {
            CalnovexCore.EcGroupConfigNative g = readNativeGroup(cfg, gi);
            // Same 16-bit masking and 0 fallback as getExpectedWkc.
            return g != null ? (g.actual_wkc & 0xFFFF) : 0;
        }
        /** 读取组连续错过周期数 (consecutive_miss, u16) */
        public static int getConsecutiveMiss(byte[] cfg, int gi) {
            CalnovexCore.EcGroupConfigNative g = readNativeGroup(cfg, gi);
            return g != null ? (g.consecutive_miss & 0xFFFF) : 0;
        }

        /** 读取组总帧数 (total_frames, u32, 按无符号转 long) */
        public static long getTotalFrames(byte[] cfg, int gi) {
            CalnovexCore.EcGroupConfigNative g = readNativeGroup(cfg, gi);
            // Masking with 0xFFFFFFFFL widens to long without sign extension, so a 32-bit value of
            // all ones reads as 4294967295 instead of -1.
            return g != null ? (g.total_frames & 0xFFFFFFFFL) : 0L;
        }
        /** 读取组 WKC 不符帧数 (mismatch_frames, u32) */
        public static long getMismatchFrames(byte[] cfg, int gi) {
            CalnovexCore.EcGroupConfigNative g = readNativeGroup(cfg, gi);
            // Same unsigned widening as getTotalFrames, with 0L for a missing group.
            return g != null ? (g.mismatch_frames & 0xFFFFFFFFL) : 0L;
        }
    }
}
