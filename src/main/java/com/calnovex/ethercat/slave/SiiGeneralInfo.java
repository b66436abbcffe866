package com.calnovex.ethercat.slave;

/**
 * SII "General" 类别解析出的从站基础信息。
 *
 * <p>给应用侧运行时读取从站的 CoE/FoE/EoE/SoE 能力开关用。
 *
 * <p>4 组 IDX (group/image/order/name) 及各 details / flags 字段均已按单字节 0xFF 掩码,
 * {@link #physicalPort} 按 0xFFFF 掩码, {@link #ebusCurrentMa} 保持原值。
 */
public final class SiiGeneralInfo {

    public final int groupIdx;       // 0..255
    public final int imageIdx;       // 0..255
    public final int orderIdx;       // 0..255
    public final int nameIdx;        // 0..255
    /**
     * The supports* predicates read bits 0x01 to 0x20 of this field. Higher bits are kept but
     * nothing here interprets them.
     */
    public final int coeDetails;     // bitfield
    public final int foeDetails;
    public final int eoeDetails;
    public final int soeDetails;
    public final int flags;
    public final int ebusCurrentMa;
    public final int physicalPort;

    public SiiGeneralInfo(int groupIdx, int imageIdx, int orderIdx, int nameIdx,
                          int coeDetails, int foeDetails, int eoeDetails,
                          int soeDetails, int flags, int ebusCurrentMa,
                          int physicalPort) {
        // Masking keeps only the low byte. A sign-extended byte such as (byte)0xC3, which arrives
        // as 0xFFFFFFC3, is stored as 0xC3 (195), so every index and details field stays in
        // 0..255.
        this.groupIdx = groupIdx & 0xFF;
        this.imageIdx = imageIdx & 0xFF;
        this.orderIdx = orderIdx & 0xFF;
        this.nameIdx = nameIdx & 0xFF;
        this.coeDetails = coeDetails & 0xFF;
        this.foeDetails = foeDetails & 0xFF;
        this.eoeDetails = eoeDetails & 0xFF;
        this.soeDetails = soeDetails & 0xFF;
        this.flags = flags & 0xFF;
        // This field is stored unmasked, unlike its neighbours, so a negative value passed in
        // stays negative.
        this.ebusCurrentMa = ebusCurrentMa;
        // Only the low 16 bits are kept. For example, 0x12345 becomes 0x2345, and a sign-extended
        // short -1 becomes 0xFFFF.
        this.physicalPort = physicalPort & 0xFFFF;
    }

    // ---- coeDetails bitfield 常用谓词 -----------------

    /** 支持 CoE SDO。 */
    public boolean supportsSdo()              { return (coeDetails & 0x01) != 0; }

    /** 支持 SDO Info 服务。 */
    public boolean supportsSdoInfo()          { return (coeDetails & 0x02) != 0; }

    /** 支持 PDO 分配 (PDO assignment)。 */
    public boolean supportsPdoAssign()        { return (coeDetails & 0x04) != 0; }

    /** 支持 PDO 配置 (PDO mapping)。 */
    public boolean supportsPdoConfig()        { return (coeDetails & 0x08) != 0; }

    /** 启动时 upload (SDO upload at startup)。 */
    public boolean uploadAtStartup()          { return (coeDetails & 0x10) != 0; }

    /** 支持 SDO complete access. */
    public boolean supportsCompleteAccess()   { return (coeDetails & 0x20) != 0; }

    /** 支持 FoE. */
    public boolean supportsFoE()              { return (foeDetails & 0x01) != 0; }

    /** 支持 EoE. */
    public boolean supportsEoE()              { return (eoeDetails & 0x01) != 0; }

    /** 支持 SoE. */
    public boolean supportsSoE()              { return (soeDetails & 0x01) != 0; }

    @Override
    public String toString() {
        return "SiiGeneralInfo{group=" + groupIdx
                + ", image=" + imageIdx
                + ", order=" + orderIdx
                + ", name=" + nameIdx
                + ", coe=0x" + Integer.toHexString(coeDetails)
                + ", foe=0x" + Integer.toHexString(foeDetails)
                + ", eoe=0x" + Integer.toHexString(eoeDetails)
                + ", soe=0x" + Integer.toHexString(soeDetails)
                + ", flags=0x" + Integer.toHexString(flags)
                + ", ebusCurrentMa=" + ebusCurrentMa
                + ", physicalPort=0x" + Integer.toHexString(physicalPort)
                + "}";
    }
}
