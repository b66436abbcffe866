/*
 * Declares JNA mappings for the native EtherCAT data types, alongside protocol bit masks and a
 * byte decoder for group settings. Each nested Structure subclass lists its fields in @FieldOrder,
 * and JNA lays them out in native memory in that order, either with default alignment padding or
 * packed when ALIGN_NONE is passed. The no-argument constructors let JNA allocate new native
 * memory, while the Pointer constructors map onto existing native memory and copy it into the Java
 * fields with read(). EcSlave embeds the Slave* sub-structures by value, so their sizes add up to
 * its own layout. EcState holds group settings as raw bytes, which EcGroupConfigHelper reads and
 * writes at fixed 20-byte entry offsets.
 */
package com.calnovex.ethercat.data;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * JNA Structure subclasses for the native EtherCAT data types.
 * Field ordering and padding must match the C headers exactly.
 *
 * Key C type mappings for JNA:
 *   uint16 → short, int16 → short, uint32 → int, etc. (Java uses signed)
 *   char* / fixed char[] → byte[N], uint8[N] → byte[N]
 *   void* → Pointer
 */
public class Structures {

    // ── Protocol flags ────────────────────────────────────────────────────────
    public static final short ECT_MBXPROT_AOE  = 0x0001;
    /**
     * Together with the AOE value above, each protocol constant is one distinct bit from 0x0001 to
     * 0x0020, so several combine with | into one short mask and are tested with &; for example
     * EOE|COE gives 0x0006.
     */
    public static final short ECT_MBXPROT_EOE  = 0x0002;
    public static final short ECT_MBXPROT_COE  = 0x0004;
    public static final short ECT_MBXPROT_FOE  = 0x0008;
    public static final short ECT_MBXPROT_SOE  = 0x0010;
    public static final short ECT_MBXPROT_VOE  = 0x0020;

    // ── CoE detail flags ──────────────────────────────────────────────────────
    public static final byte ECT_COEDET_SDO        = 0x01;
    /**
     * CoE detail flags are single bits in a byte; all are below 0x80, so they stay positive as
     * Java bytes and can be ORed and tested with & without sign issues.
     */
    public static final byte ECT_COEDET_SDOINFO    = 0x02;
    public static final byte ECT_COEDET_PDOASSIGN  = 0x04;
    public static final byte ECT_COEDET_PDOCONFIG  = 0x08;
    public static final byte ECT_COEDET_UPLOAD     = 0x10;
    public static final byte ECT_COEDET_SDOCA      = 0x20;

    // ══════════════════════════════════════════════════════════════════════════
    // 1. EcState — field order must match C struct
    // ══════════════════════════════════════════════════════════════════════════
    @FieldOrder({
        "State", "ALstatuscode", "slavecount", "LoopCycle", "DcCycle",
        "DCtime", "IOmap", "iomap_mutex", "IOmap_buffer",
        "buffer_version", "buffer_dirty", "mutex_protection", "pdo_cpu_affinity",
        "dc_auto_shift_enabled", "use_udp", "adaptive_timeout_enabled",
        "overlapping_groups", "packed_mode", "frame_high_priority",
        "vlan_id", "vlan_priority", "timeout_init_to_preop",
        "timeout_preop_to_safeop", "timeout_safeop_to_op",
        "wd_pd_timeout_ms", "wd_pdi_timeout_ms", "filter_threshold",
        "frame_repeat_count", "active_group_count", "_group_pad", "group_config_raw"
    })
    public static class EcState extends Structure {
        // Declaration order must agree with @FieldOrder, which JNA uses to build the native layout
        // with default alignment padding; inserting, removing or resizing any member moves every
        // later offset.
        public short State;
        public short ALstatuscode;
        public int slavecount;
        public int LoopCycle;
        public int DcCycle;
        public long DCtime;
        // The array is embedded inline, not pointed to, so it occupies 65536 bytes of the
        // structure; together with IOmap_buffer that is over 128 KiB, which each new EcState()
        // allocates and each read() copies.
        public byte[] IOmap = new byte[8192 * 8]; // EC_IOMAPSIZE=65536
        // Pointer-sized, so it takes 4 bytes in a 32-bit process and 8 in a 64-bit one, and every
        // later offset differs between the two.
        public Pointer iomap_mutex;
        public byte[] IOmap_buffer = new byte[8192 * 8]; // EC_IOMAPSIZE
        public int  buffer_version;
        // Under default alignment buffer_version ends on a 4-byte boundary, the nine single bytes
        // from here to frame_high_priority end on an odd offset, and JNA inserts one pad byte
        // before the short vlan_id.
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
        // vlan_priority is a single byte after vlan_id, so JNA adds three pad bytes before this
        // int to reach a 4-byte boundary.
        public int timeout_init_to_preop;
        public int timeout_preop_to_safeop;
        public int timeout_safeop_to_op;
        public short wd_pd_timeout_ms;
        public short wd_pdi_timeout_ms;
        public int filter_threshold;
        // These two bytes plus the two-byte _group_pad make four bytes after filter_threshold;
        // _group_pad is an ordinary member and is copied like any other field.
        public byte frame_repeat_count;
        public byte active_group_count;
        public byte[] _group_pad = new byte[2];
        // 160 bytes laid out as 8 entries of 20 bytes each, decoded by EcGroupConfigHelper; group
        // i starts at byte i*20, so group 3 starts at 60.
        public byte[] group_config_raw = new byte[8 * 20]; // 8 groups * 20-byte entries

        public EcState() {}

        // Maps this object onto native memory at the given address instead of allocating, then
        // read() copies the current native contents into the fields once; later native changes are
        // only seen after another read(), and Java-side edits reach native memory only through
        // write(). The same pattern is used by every Pointer constructor below.
        public EcState(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 2. EcSlave — field order must match C struct
    // ══════════════════════════════════════════════════════════════════════════
    @FieldOrder({
        "state", "ALstatuscode", "configadr", "aliasadr",
        "fsoe", "output", "input", "SM", "FMMU", "smFmmu", "mbx",
        "topo", "dc", "eepromConfig", "runtime", "PO2SOconfig",
        "handler", "coe", "soe", "foe", "eoe", "voe", "aoe",
        "mbxstatus", "metadata", "pdoConfig", "capabilities"
    })
    public static class EcSlave extends Structure {
        // Flat header
        public short state;
        public short ALstatuscode;
        public short configadr;
        public short aliasadr;

        // Sub-structs
        public SlaveFsoe        fsoe        = new SlaveFsoe();
        // Structure-typed fields such as fsoe, output and input are embedded by value, so each
        // sub-structure's size and alignment become part of EcSlave's layout; read() on EcSlave
        // fills them all from the same memory block.
        public SlaveIoDesc      output      = new SlaveIoDesc();
        public SlaveIoDesc      input       = new SlaveIoDesc();
        // Kept as 64 raw bytes each rather than typed structures, so any decoding works on byte
        // offsets within these arrays.
        public byte[]           SM         = new byte[64];
        public byte[]           FMMU       = new byte[64];
        public SlaveSmFmmu      smFmmu      = new SlaveSmFmmu();
        public SlaveMailbox     mbx         = new SlaveMailbox();
        public SlaveTopology    topo        = new SlaveTopology();
        public SlaveDc          dc          = new SlaveDc();
        public SlaveEepromConfig eepromConfig = new SlaveEepromConfig();
        public SlaveRuntime     runtime     = new SlaveRuntime();
        // Only the address is stored; read() does not follow it, so whatever it points to must be
        // read separately.
        public Pointer          PO2SOconfig;
        public SlaveHandler     handler     = new SlaveHandler();
        // Six instances of the same three-field layout, one per mailbox protocol name, placed back
        // to back in the order coe, soe, foe, eoe, voe, aoe.
        public SlaveProtoMbx    coe         = new SlaveProtoMbx();
        public SlaveProtoMbx    soe         = new SlaveProtoMbx();
        public SlaveProtoMbx    foe         = new SlaveProtoMbx();
        public SlaveProtoMbx    eoe         = new SlaveProtoMbx();
        public SlaveProtoMbx    voe         = new SlaveProtoMbx();
        public SlaveProtoMbx    aoe         = new SlaveProtoMbx();
        public Pointer          mbxstatus;   // void*
        public SlaveMetadata    metadata    = new SlaveMetadata();
        public SlavePdoConfig   pdoConfig   = new SlavePdoConfig();
        public SlaveCapabilities capabilities = new SlaveCapabilities();

        public EcSlave() {}

        public EcSlave(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({
        "capable", "_padFsoe1", "_padFsoe2", "connection",
        "smContext", "connectionId", "safetyAddress",
        "safeInputSize", "safeOutputSize",
        "pdoInputOffset", "pdoOutputOffset"
    })
    public static class SlaveFsoe extends Structure {
        // capable plus the two pad members fill four bytes; in a 64-bit process JNA adds four more
        // before the 8-byte-aligned connection pointer.
        public byte  capable;
        public byte  _padFsoe1;
        public short _padFsoe2;
        public Pointer connection;
        public Pointer smContext;
        public short connectionId;
        public short safetyAddress;
        public short safeInputSize;
        public short safeOutputSize;
        public int   pdoInputOffset;
        public int   pdoOutputOffset;

        public SlaveFsoe() {}

        public SlaveFsoe(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({"bits", "_padIo1", "bytes", "ptr", "offset", "startbit", "_padIo2", "_padIo3"})
    public static class SlaveIoDesc extends Structure {
        // bits and _padIo1 fill four bytes, so bytes sits at offset 4 and ptr at 8; the struct is
        // 20 bytes in a 32-bit process and 24 in a 64-bit one.
        public short  bits;
        public short  _padIo1;
        public int    bytes;
        // Holds an address only; read() does not copy the bytes it points to.
        public Pointer ptr;        // uint8*
        public int    offset;
        public byte   startbit;
        public byte   _padIo2;
        public short  _padIo3;

        public SlaveIoDesc() {}

        public SlaveIoDesc(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({"smType", "smAppLength", "fmmuFunc", "fmmuUnused"})
    public static class SlaveSmFmmu extends Structure {
        // Arrays are inline: 8 + 16 + 4 bytes, then fmmuUnused at offset 28; JNA pads the end to
        // the 2-byte alignment of the shorts, giving 30 bytes.
        public byte[]  smType      = new byte[8];
        public short[] smAppLength = new short[8];
        public byte[]  fmmuFunc    = new byte[4];
        public byte    fmmuUnused;

        public SlaveSmFmmu() {}

        public SlaveSmFmmu(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({
        "length", "writeOffset", "readLength", "readOffset",
        "supportedProto", "cnt", "_padMbx"
    })
    public static class SlaveMailbox extends Structure {
        // Five shorts and two bytes pack to exactly 12 bytes with no padding.
        public short length;
        public short writeOffset;
        public short readLength;
        public short readOffset;
        public short supportedProto;
        public byte  cnt;
        public byte  _padMbx;

        public SlaveMailbox() {}

        public SlaveMailbox(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({
        "hasDc", "phyType", "linkCount", "activePorts", "consumedPorts",
        "_padTopo", "parent", "parentPort", "entryPort"
    })
    public static class SlaveTopology extends Structure {
        // Six single bytes bring parent, a short, to offset 6 with no padding; the two trailing
        // bytes end the struct at 10 bytes.
        public byte  hasDc;
        public byte  phyType;
        public byte  linkCount;
        public byte  activePorts;
        public byte  consumedPorts;
        public byte  _padTopo;
        public short parent;
        public byte  parentPort;
        public byte  entryPort;

        public SlaveTopology() {}

        public SlaveTopology(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({
        "recvtime", "propagationDelay", "next", "prev",
        "cycle0", "cycle1", "shift", "active", "_padDc"
    })
    public static class SlaveDc extends Structure {
        // Four ints stored inline, 16 bytes; the struct as a whole adds up to 40 bytes with no
        // padding.
        public int[] recvtime = new int[4];
        public int   propagationDelay;
        public short next;
        public short prev;
        public int   cycle0;
        public int   cycle1;
        public int   shift;
        public short active;
        public short _padDc;

        public SlaveDc() {}

        public SlaveDc(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({"reservedSii", "read8Byte", "pdi"})
    public static class SlaveEepromConfig extends Structure {
        // A short and two bytes, 4 bytes in total.
        public short reservedSii;
        public byte  read8Byte;
        public byte  pdi;

        public SlaveEepromConfig() {}

        public SlaveEepromConfig(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({"ebusCurrent", "blockLrw", "group", "isLost"})
    public static class SlaveRuntime extends Structure {
        // JNA maps a Java boolean to a 4-byte native int, where 0 reads as false and any other
        // value as true; this struct is therefore 8 bytes.
        public short   ebusCurrent;
        public byte    blockLrw;
        public byte    group;
        public boolean isLost;

        public SlaveRuntime() {}

        public SlaveRuntime(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({"state", "rmpState", "instateEx", "_padHandler"})
    public static class SlaveHandler extends Structure {
        // Two ints and two shorts pack to 12 bytes.
        public int   state;
        public int   rmpState;
        public short instateEx;
        public short _padHandler;

        public SlaveHandler() {}

        public SlaveHandler(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({"in", "inFull", "overrun"})
    public static class SlaveProtoMbx extends Structure {
        // inFull is a boolean, so it is a 4-byte int natively; the struct is 12 bytes in a 32-bit
        // process and 16 in a 64-bit one.
        public Pointer in;
        public boolean inFull;
        public int     overrun;

        public SlaveProtoMbx() {}

        public SlaveProtoMbx(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({"vendorId", "productId", "revision", "serial", "itype", "dtype"})
    public static class SlaveIdentity extends Structure {
        // Java int is signed, so a value above 0x7FFFFFFF reads as negative;
        // Integer.toUnsignedLong recovers it, and Short.toUnsignedInt does the same for itype and
        // dtype.
        public int   vendorId;
        public int   productId;
        public int   revision;
        public int   serial;
        public short itype;
        public short dtype;

        public SlaveIdentity() {}

        public SlaveIdentity(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({"identity", "groupName", "deviceName", "smCount"})
    public static class SlaveMetadata extends Structure {
        // identity is 20 bytes inline, the two 41-byte name arrays end at offset 102, and smCount
        // fits there without padding; the struct then pads to 104 because of identity's 4-byte
        // ints.
        public SlaveIdentity identity = new SlaveIdentity();
        // Read as raw bytes with no length or encoding attached; Native.toString(byte[]) stops at
        // the first zero byte when turning them into a String.
        public byte[] groupName  = new byte[41];
        public byte[] deviceName = new byte[41];
        public short  smCount;

        public SlaveMetadata() {}

        public SlaveMetadata(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({"assignmentEnabled", "configurationEnabled", "configInitialized", "supportsCompleteAccess"})
    public static class SlavePdoConfig extends Structure {
        // Four single bytes, 4 bytes with no padding.
        public byte assignmentEnabled;
        public byte configurationEnabled;
        public byte configInitialized;
        public byte supportsCompleteAccess;

        public SlavePdoConfig() {}

        public SlavePdoConfig(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({
        "isOptional", "supportsFrameRepeat", "mailboxSide", "coeDetails",
        "foeDetails", "eoeDetails", "soeDetails"
    })
    public static class SlaveCapabilities extends Structure {
        // Seven single bytes; coeDetails has the same byte width as the ECT_COEDET_* masks above.
        public byte isOptional;
        public byte supportsFrameRepeat;
        public byte mailboxSide;
        public byte coeDetails;
        public byte foeDetails;
        public byte eoeDetails;
        public byte soeDetails;

        public SlaveCapabilities() {}

        public SlaveCapabilities(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    // ── Statistics Structures ──────────────────────────────────────────────────

    @FieldOrder({
        "ReadCount", "WriteCount", "ErrorCount", "TotalBytesRead", "TotalBytesWritten",
        "LastCycleTimeNs", "MinCycleTimeNs", "MaxCycleTimeNs", "AvgCycleTimeNs"
    })
    public static class PDOStats extends Structure {
        // Five ints take 20 bytes; whether JNA adds four pad bytes before LastCycleTimeNs depends
        // on how the platform aligns 64-bit values under default alignment.
        public int   ReadCount;
        public int   WriteCount;
        public int   ErrorCount;
        public int   TotalBytesRead;
        public int   TotalBytesWritten;
        public long  LastCycleTimeNs;
        public long  MinCycleTimeNs;
        public long  MaxCycleTimeNs;
        public long  AvgCycleTimeNs;

        public PDOStats() {}

        public PDOStats(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({"Index", "SubIndex", "BitLength", "BitOffset", "Name", "Unit", "Readable", "Writable"})
    public static class PDOMappingEntry extends Structure {
        // With ALIGN_NONE the fields sit at exact byte sums: Name at 6, Unit at 70, Readable at
        // 86, Writable at 87, for 88 bytes in total.
        public short  Index;
        public byte   SubIndex;
        public byte   BitLength;
        public short  BitOffset;
        public byte[] Name = new byte[64];
        public byte[] Unit = new byte[16];
        public byte   Readable;
        public byte   Writable;

        // The no-padding mode is passed by both constructors; if the Pointer constructor used
        // default alignment, read() would decode with padding and shift Name and the fields after
        // it.
        public PDOMappingEntry() { super(Structure.ALIGN_NONE); }

        public PDOMappingEntry(Pointer pointer) {
            super(pointer, Structure.ALIGN_NONE);
            read();
        }
    }

    @FieldOrder({
        "total_cycles", "successful_cycles", "failed_cycles", "timeout_cycles",
        "average_cycle_time_us", "max_cycle_time_us", "min_cycle_time_us"
    })
    public static class CommunicationStats extends Structure {
        // Four ints fill 16 bytes, so the doubles start on an 8-byte boundary with no padding.
        public int   total_cycles;
        public int   successful_cycles;
        public int   failed_cycles;
        public int   timeout_cycles;
        public double average_cycle_time_us;
        public double max_cycle_time_us;
        public double min_cycle_time_us;

        public CommunicationStats() {}

        public CommunicationStats(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({
        "current_cycle_time_us", "jitter_us", "lost_frames", "corrupted_frames", "bus_utilization"
    })
    public static class RealtimeStats extends Structure {
        // The two ints fill the 8 bytes between the second and third doubles, so bus_utilization
        // sits at offset 24 and the struct is 32 bytes.
        public double current_cycle_time_us;
        public double jitter_us;
        public int   lost_frames;
        public int   corrupted_frames;
        public double bus_utilization;

        public RealtimeStats() {}

        public RealtimeStats(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    @FieldOrder({
        "vendor_id", "product_code", "revision_number", "serial_number",
        "device_name", "vendor_name", "sync_manager_count", "fmmu_count",
        "supports_coe", "supports_foe", "supports_eoe", "supports_soe"
    })
    public static class SlaveInfo extends Structure {
        // Packed, the four ints (16), the two 64-byte names (128), two shorts (4) and four
        // booleans, each mapped to a 4-byte int (16), total 164 bytes.
        public int    vendor_id;
        public int    product_code;
        public int    revision_number;
        public int    serial_number;
        public byte[] device_name  = new byte[64];
        public byte[] vendor_name  = new byte[64];
        public short  sync_manager_count;
        public short  fmmu_count;
        public boolean supports_coe;
        public boolean supports_foe;
        public boolean supports_eoe;
        public boolean supports_soe;

        public SlaveInfo() { super(Structure.ALIGN_NONE); }

        public SlaveInfo(Pointer pointer) {
            super(pointer, Structure.ALIGN_NONE);
            read();
        }
    }

    @FieldOrder({"name", "desc", "slaveNum", "redundantSlaveNum"})
    public static class NetworkInfo extends Structure {
        // Packed layout: name at 0, desc at 128, slaveNum at 256 and redundantSlaveNum at 258, for
        // 260 bytes.
        public byte[] name      = new byte[128];
        public byte[] desc      = new byte[128];
        public short  slaveNum;
        public short  redundantSlaveNum;

        public NetworkInfo() { super(Structure.ALIGN_NONE); }

        public NetworkInfo(Pointer pointer) {
            super(pointer, Structure.ALIGN_NONE);
            read();
        }
    }

    @FieldOrder({"StartAddr", "SMlength", "SMflags"})
    public static class EcSmt extends Structure {
        // Packed 8 bytes, with SMflags at offset 4.
        public short StartAddr;
        public short SMlength;
        public int   SMflags;

        public EcSmt() { super(Structure.ALIGN_NONE); }

        public EcSmt(Pointer pointer) {
            super(pointer, Structure.ALIGN_NONE);
            read();
        }
    }

    @FieldOrder({
        "LogStart", "LogLength", "LogStartbit", "LogEndbit",
        "PhysStart", "PhysStartBit", "FMMUtype", "FMMUactive", "unused1", "unused2"
    })
    public static class EcFmmut extends Structure {
        // Packed 16 bytes: LogStart 0, LogLength 4, LogStartbit 6, LogEndbit 7, PhysStart 8,
        // PhysStartBit 10, FMMUtype 11, FMMUactive 12, unused1 13, unused2 14.
        public int   LogStart;
        public short LogLength;
        public byte  LogStartbit;
        public byte  LogEndbit;
        public short PhysStart;
        public byte  PhysStartBit;
        public byte  FMMUtype;
        public byte  FMMUactive;
        public byte  unused1;
        public short unused2;

        public EcFmmut() { super(Structure.ALIGN_NONE); }

        public EcFmmut(Pointer pointer) {
            super(pointer, Structure.ALIGN_NONE);
            read();
        }
    }

    // ── Internal Diagnostics ──────────────────────────────────────────────────
    @FieldOrder({
        "CacheCnt", "RTcnt", "cycle_count", "ErrorCacheCnt", "ErrorCnt", 
        "WKC", "ExpectedWKC", "CycleTimeSpan",
        "frame_errors", "lost_frames", "checksum_errors", "timeout_frames",
        "rx_error_count", "tx_error_count", "lost_link_count", "invalid_frame_count", "working_counter_errors",
        "consecutive_wkc_errors", "total_wkc_mismatches",
        "cycle_start_time", "cycle_time_accumulator", "last_snapshot_time", "snapshot_cycle_count",
        "last_cycle_time_us", "jitter_accumulator", "max_jitter_in_second", "jitter_sample_count"
    })
    public static class InternalDiagnostics extends Structure {
        // Uses default alignment; the twelve counters before the arrays take 44 bytes, since two
        // shorts sit between ints.
        public int   CacheCnt;
        public int   RTcnt;
        public int   cycle_count;
        public int   ErrorCacheCnt;
        public int   ErrorCnt;
        public short WKC;
        public short ExpectedWKC;
        public int   CycleTimeSpan;
        public int   frame_errors;
        public int   lost_frames;
        public int   checksum_errors;
        public int   timeout_frames;
        // Each array has 512 entries stored inline; the two int arrays take 2048 bytes each and
        // the two short arrays 1024 each, 6144 bytes in all.
        public int[] rx_error_count = new int[512];
        public int[] tx_error_count = new int[512];
        public short[] lost_link_count = new short[512];
        public short[] invalid_frame_count = new short[512];
        public short working_counter_errors;  // WKC mismatch count
        public short consecutive_wkc_errors;  // Consecutive WKC error count
        public int total_wkc_mismatches;      // Total WKC mismatches
        // The preceding fields end at offset 6196, so this long lands at 6196 where 64-bit values
        // are 4-byte aligned, or at 6200 after four pad bytes where they are 8-byte aligned.
        public long cycle_start_time;
        public double cycle_time_accumulator;
        public long last_snapshot_time;
        public int snapshot_cycle_count;
        public double last_cycle_time_us;
        public double jitter_accumulator;
        public double max_jitter_in_second;
        public int jitter_sample_count;

        public InternalDiagnostics() {}

        public InternalDiagnostics(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    // ── FoE Options ───────────────────────────────────────────────────────────
    @FieldOrder({
        "EnableCrc", "StrictMode", "AutoAppendCrc", "ExpectedCrc", "CrcProgressCallback", "CrcCallbackUserdata", "Reserved"
    })
    public static class FoEOptions extends Structure {
        // Packed without padding, ExpectedCrc starts at offset 3 and the two pointers at 7, so in
        // a 64-bit process the struct is 7 + 16 + 32 = 55 bytes.
        public byte   EnableCrc;
        public byte   StrictMode;
        public byte   AutoAppendCrc;      // Automatic CRC append
        public int    ExpectedCrc;        // Expected CRC value
        public Pointer CrcProgressCallback;
        public Pointer CrcCallbackUserdata;
        public int[]  Reserved = new int[8];

        public FoEOptions() { super(com.sun.jna.Structure.ALIGN_NONE); }

        public FoEOptions(Pointer pointer) {
            super(pointer, com.sun.jna.Structure.ALIGN_NONE);
            read();
        }
        
        // Returns a new instance on each call, so changes a caller makes do not affect later
        // callers; CRC checking starts off while strict mode and auto append start on.
        public static FoEOptions defaults() {
            FoEOptions opts = new FoEOptions();
            opts.EnableCrc = 0;
            opts.StrictMode = 1;      // Default: Enable strict validation
            opts.AutoAppendCrc = 1;   // Default: Enable auto CRC
            opts.ExpectedCrc = 0;
            opts.CrcProgressCallback = Pointer.NULL;
            opts.CrcCallbackUserdata = Pointer.NULL;
            opts.Reserved = new int[8];
            return opts;
        }
    }

    // ── Slave Diagnostics ─────────────────────────────────────────────────────
    public static class SlaveDiagnosticsData {
        /**
         * A plain Java holder, not a Structure, so it has no native layout; its arrays stay null
         * until a caller assigns them.
         */
        public int[] linkQualityPercent;
        public int[] portErrorCount;
        public int[] lostLinkCount;
        public int frameErrors;                      // total frame errors
        public int lostFrames;                       // total lost frames
        public int checksumErrors;                   // total checksum errors
        public int timeoutFrames;                    // total timeout frames
        public int primaryPortErrors;                // errors on primary port
        public int secondaryPortErrors;              // errors on secondary port
    }

    // ── Group Configuration Helpers ──────────────────────────────────────────
    /**
     * EcGroupConfigHelper - Extracts group config fields from EcState.group_config_raw bytes.
     * 
     * Memory layout per group (20 bytes):
     *   Offset 0: enabled              (1 byte)
     *   Offset 1: cycle_divider        (1 byte)
     *   Offset 2: expected_wkc         (2 bytes, little-endian)
     *   Offset 4: slave_count          (2 bytes, little-endian)
     *   Offset 6: frame_repeat_eligible(1 byte)
     *   Offset 8: actual_wkc           (2 bytes, little-endian)
     *   Offset 10: consecutive_miss_count (2 bytes, little-endian)
     *   Offset 12: total_frames         (4 bytes, little-endian)
     *   Offset 16: mismatch_frames      (4 bytes, little-endian)
     */
    public static class EcGroupConfigHelper {
        /**
         * Must agree with the 20-byte entry size that EcState.group_config_raw is built from (8 *
         * 20).
         */
        private static final int ENTRY_SIZE = 20;
        
        /**
         * Only groupIndex >= 8 is rejected, returning false; a negative index reaches the array
         * access and throws ArrayIndexOutOfBoundsException, and raw needs at least (groupIndex +
         * 1) * 20 bytes.
         */
        public static boolean getGroupEnabled(byte[] raw, int groupIndex) {
            if (groupIndex >= 8) return false;
            return (raw[groupIndex * ENTRY_SIZE] & 0xFF) != 0;
        }
        
        /**
         * Changes only the Java array; for EcState.group_config_raw the native copy is updated
         * only when the owning Structure is written, for example by write().
         */
        public static void setGroupEnabled(byte[] raw, int groupIndex, boolean enabled) {
            if (groupIndex >= 8) return;
            raw[groupIndex * ENTRY_SIZE] = (byte) (enabled ? 1 : 0);
        }
        
        public static int getGroupCycleDivider(byte[] raw, int groupIndex) {
            if (groupIndex >= 8) return 0;
            return raw[groupIndex * ENTRY_SIZE + 1] & 0xFF;
        }
        
        /**
         * The cast keeps only the low 8 bits, so 300 (0x12C) is stored as 0x2C and reads back
         * through the getter as 44.
         */
        public static void setGroupCycleDivider(byte[] raw, int groupIndex, int divider) {
            if (groupIndex >= 8) return;
            raw[groupIndex * ENTRY_SIZE + 1] = (byte) divider;
        }
        
        /**
         * Little-endian 16-bit decode: masking each byte with 0xFF prevents sign extension, so
         * bytes 0x34 then 0x12 give 0x1234 = 4660, and results range from 0 to 65535.
         */
        public static int getGroupExpectedWKC(byte[] raw, int groupIndex) {
            if (groupIndex >= 8) return 0;
            int offset = groupIndex * ENTRY_SIZE + 2;
            return (raw[offset] & 0xFF) | ((raw[offset + 1] & 0xFF) << 8);
        }
        
        /**
         * Same unsigned 16-bit decode, at offset 4 of the entry.
         */
        public static int getGroupSlaveCount(byte[] raw, int groupIndex) {
            if (groupIndex >= 8) return 0;
            int offset = groupIndex * ENTRY_SIZE + 4;
            return (raw[offset] & 0xFF) | ((raw[offset + 1] & 0xFF) << 8);
        }
        
        /**
         * Reads the single byte at offset 6 of the entry; any nonzero value counts as true.
         */
        public static boolean getGroupFrameRepeatEligible(byte[] raw, int groupIndex) {
            if (groupIndex >= 8) return false;
            return (raw[groupIndex * ENTRY_SIZE + 6] & 0xFF) != 0;
        }
        
        public static void setGroupFrameRepeatEligible(byte[] raw, int groupIndex, boolean eligible) {
            if (groupIndex >= 8) return;
            raw[groupIndex * ENTRY_SIZE + 6] = (byte) (eligible ? 1 : 0);
        }
        
        /**
         * Same unsigned 16-bit decode, at offset 8 of the entry.
         */
        public static int getGroupActualWKC(byte[] raw, int groupIndex) {
            if (groupIndex >= 8) return 0;
            int offset = groupIndex * ENTRY_SIZE + 8;
            return (raw[offset] & 0xFF) | ((raw[offset + 1] & 0xFF) << 8);
        }
        
        /**
         * Same unsigned 16-bit decode, at offset 10 of the entry.
         */
        public static int getGroupConsecutiveMiss(byte[] raw, int groupIndex) {
            if (groupIndex >= 8) return 0;
            int offset = groupIndex * ENTRY_SIZE + 10;
            return (raw[offset] & 0xFF) | ((raw[offset + 1] & 0xFF) << 8);
        }
        
        /**
         * Unsigned 32-bit little-endian decode returned as long; casting to long before the 24-bit
         * shift keeps a top byte of 0x80 or more from going negative, so FF FF FF FF gives
         * 4294967295, not -1.
         */
        public static long getGroupTotalFrames(byte[] raw, int groupIndex) {
            if (groupIndex >= 8) return 0;
            int offset = groupIndex * ENTRY_SIZE + 12;
            return (raw[offset] & 0xFF) | ((long) (raw[offset + 1] & 0xFF) << 8) 
                | ((long) (raw[offset + 2] & 0xFF) << 16) | ((long) (raw[offset + 3] & 0xFF) << 24);
        }
        
        /**
         * Same 32-bit decode over the last four bytes of the entry, offsets 16 to 19.
         */
        public static long getGroupMismatchFrames(byte[] raw, int groupIndex) {
            if (groupIndex >= 8) return 0;
            int offset = groupIndex * ENTRY_SIZE + 16;
            return (raw[offset] & 0xFF) | ((long) (raw[offset + 1] & 0xFF) << 8) 
                | ((long) (raw[offset + 2] & 0xFF) << 16) | ((long) (raw[offset + 3] & 0xFF) << 24);
        }
    }

    /**
     * Holds only constants and nested types, so it cannot be instantiated.
     */
    private Structures() {}
}
