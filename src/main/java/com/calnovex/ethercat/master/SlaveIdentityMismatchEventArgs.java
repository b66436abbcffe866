package com.calnovex.ethercat.master;

/**
 * 从站身份校验不匹配事件
 *
 * 当从站实测的 Vendor ID / Product Code / Revision 与预期配置不一致时使用，
 * 其中 Revision 按最低要求比较。
 */
public class SlaveIdentityMismatchEventArgs {
    /** 主站索引 */
    public final int masterIndex;
    /** 从站地址 (1-based) */
    public final int slaveIndex;
    /** 预期 Vendor ID */
    public final long expectedVendor;
    /** 预期 Product Code */
    public final long expectedProduct;
    /** 最低要求 Revision */
    public final long expectedRevision;
    /** 实测 Vendor ID */
    public final long actualVendor;
    /** 实测 Product Code */
    public final long actualProduct;
    /** 实测 Revision */
    public final long actualRevision;

    /**
     * Values are stored as given; nothing here checks that expected and actual really differ.
     */
    public SlaveIdentityMismatchEventArgs(int masterIndex, int slaveIndex,
            long expectedVendor, long expectedProduct, long expectedRevision,
            long actualVendor, long actualProduct, long actualRevision) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        this.expectedVendor = expectedVendor;
        this.expectedProduct = expectedProduct;
        this.expectedRevision = expectedRevision;
        this.actualVendor = actualVendor;
        this.actualProduct = actualProduct;
        this.actualRevision = actualRevision;
    }

    @Override
    public String toString() {
        // Revision prints as R>= because it is a minimum, not an exact match. %08X pads to at
        // least eight hex digits, so 0x2 prints as 0x00000002.
        return String.format(
            "SlaveIdentityMismatch{master=%d slave=%d " +
            "期望 V=0x%08X P=0x%08X R>=0x%08X " +
            "实测 V=0x%08X P=0x%08X R=0x%08X}",
            masterIndex, slaveIndex,
            expectedVendor, expectedProduct, expectedRevision,
            actualVendor, actualProduct, actualRevision);
    }
}
