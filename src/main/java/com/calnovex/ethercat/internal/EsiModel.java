package com.calnovex.ethercat.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * ESI 设备模型: the device record that {@link EsiNative#buildEsiDevice} composes from the native ESI
 * queries, and the sync-manager and PDO views that slave.SlaveEsi reads. RevisionMatch,
 * PhysicalPortMap and OptionalValue are EsiParser's; PDO entries are {@link EsiNative.PdoEntryInfo}.
 */
public final class EsiModel {

    private EsiModel() {}

    /** One ESI device. */
    public static class SlaveInfo {
        public String sourceFile = "";
        public int vendorId;
        public int productCode;
        public int revision;
        public boolean flagBit0;
        public String deviceName = "";
        public String groupType = "";
        public String description = "";
        public String hardwareVersion = "";
        public String softwareVersion = "";
        public String portDescription = "";
        public String eepromDescription = "";
        public String physics = "";
        public String opWrSys = "";
        public EsiParser.RevisionMatch revisionMatch = EsiParser.RevisionMatch.NONE;
        public EsiParser.PhysicalPortMap portMap;
        public boolean supportsFoE;
        public boolean supportsEoE;
        public boolean supportsCoE;
        public boolean supportsVoE;
        public boolean supportsAoE;
        public SupportFlags supportFlags;
        /** Unset when the device declares no mailbox timeouts. */
        public TimeoutConfig mailboxTimeout;
        public EepromInfo eeprom;
        public EsiParser.OptionalValue electrical;
        public List<PortDescriptor> ports = new ArrayList<>();
        /** Unset when no DC op mode was read. */
        public SyncManagerList dcOpModes;
    }

    /** CoE details of a device; a Known flag is false when the ESI value could not be read. */
    public static class SupportFlags {
        public boolean supportsSdo;
        public boolean supportsSdoInfo;
        public boolean supportsPdoAssign;
        public boolean supportsPdoConfig;
        public boolean supportsUploadStart;
        public boolean hasSdoTimeout;
        public boolean sdoTimeoutKnown;
        public boolean hasSdoFlags;
        public boolean sdoFlagsKnown;
    }

    /** Mailbox timeouts in ms. */
    public static class TimeoutConfig {
        public int rxTimeout;
        public int txTimeout;
    }

    /** EEPROM declaration; bootstrap stays null until a bootstrap mailbox is read. */
    public static class EepromInfo {
        public int size;
        public String data = "";
        public AddressRange bootstrap;
    }

    /** Bootstrap mailbox addresses and sizes. */
    public static class AddressRange {
        public int rxMailbox;
        public int rxSize;
        public int txMailbox;
        public int txSize;
    }

    /** One physical port. */
    public static class PortDescriptor {
        public int index;
        public String name = "";
        public String link = "";
    }

    /** One DC op mode. */
    public static class SyncManagerInfo {
        public int dcMode;
        public long cycleTime0;
        public int sync0Type;
        public long shift0;
        public long cycleTime1;
        public int sync1Type;
        public long shift1;
    }

    /** The DC op modes of a device. */
    public static class SyncManagerList {
        public List<SyncManagerInfo> entries = new ArrayList<>();
        public boolean hasSync1;
    }

    /** One sync manager of a device. */
    public static class EepromHeader {
        public int smIndex;
        public String smName = "";
        public int startAddress;
        public int smLength;
        public int smControl;
        public boolean smEnabled;
        public int smType;
        public int smFlags;
    }

    /** Tx and Rx PDOs of a device. */
    public static class PdoMapping {
        public List<PdoInfo> txPdos = new ArrayList<>();
        public List<PdoInfo> rxPdos = new ArrayList<>();
    }

    /** One PDO with its entries and excluded PDOs. */
    public static class PdoInfo {
        public int pdoIndex;
        public String pdoName = "";
        public boolean fixed;
        public boolean mandatory;
        public int smAssignment;
        public List<EsiNative.PdoEntryInfo> entries = new ArrayList<>();
        public List<Integer> excludes = new ArrayList<>();
    }
}
