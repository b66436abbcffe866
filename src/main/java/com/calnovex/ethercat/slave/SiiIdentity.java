package com.calnovex.ethercat.slave;

/**
 * SII "Identity" 类别解析出的 (VendorId, ProductCode, RevisionNo, SerialNo) 4 元组。
 *
 * <p>4 字段均为无符号 32 位整数, 用 {@code long} 存储并按 0xFFFFFFFF 掩码,
 * 避免 {@code int} 的负数解读。
 */
public final class SiiIdentity {

    public final long vendorId;
    public final long productCode;
    public final long revisionNo;
    public final long serialNo;

    public SiiIdentity(long vendorId, long productCode, long revisionNo, long serialNo) {
        // The mask must be a long literal. An int -1 widened to long is stored as 4294967295,
        // whereas an int mask 0xFFFFFFFF would sign-extend to -1L and clear nothing.
        this.vendorId = vendorId & 0xFFFFFFFFL;
        this.productCode = productCode & 0xFFFFFFFFL;
        this.revisionNo = revisionNo & 0xFFFFFFFFL;
        this.serialNo = serialNo & 0xFFFFFFFFL;
    }

    @Override
    public String toString() {
        return "SiiIdentity{vendorId=0x" + Long.toHexString(vendorId)
                + ", productCode=0x" + Long.toHexString(productCode)
                + ", revisionNo=0x" + Long.toHexString(revisionNo)
                + ", serialNo=0x" + Long.toHexString(serialNo) + "}";
    }
}
