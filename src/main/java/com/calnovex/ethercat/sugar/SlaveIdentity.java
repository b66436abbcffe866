/*
 * Captures a slave's vendor, product, revision and serial numbers plus two names into an immutable
 * value, and compares such values. snapshot reads each Slave getter through small getter
 * interfaces that turn any throwable into 0 or an empty string. It then passes the values to the
 * constructor, which masks every number to its unsigned 32-bit value. matchesIdentity and
 * equalsExact compare only the four numbers, while equals and hashCode also cover the slave number
 * and both names.
 */
package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.slave.Slave;

import java.util.Objects;

/**
 * 从站身份快照 — 工程常用的"设备身份比对"助手。
 *
 * <p>每个从站由 4 元组描述：
 * <b>VendorID + ProductCode + RevisionNo + SerialNo</b>。
 * {@link Slave} 上暴露了 {@code vendorId/productId/revision/serialNumber} 4 个字段，
 * 但每个调用方都要重复书写：
 * <pre>
 *     long expV = slave1.vendorId() & 0xFFFFFFFFL;
 *     long expP = slave1.productId() & 0xFFFFFFFFL;
 *     long expR = slave1.revision() & 0xFFFFFFFFL;
 *     // ... 比较 4 个 ...
 * </pre>
 * <p>{@link SlaveIdentity} 把这件常规动作一次到位：
 * <ul>
 *   <li>{@link #snapshot(Slave)} — 把 slave 当前 4 元组 + name 拍一张照</li>
 *   <li>{@link #matchesIdentity(SlaveIdentity)} — Vendor + Product 必须等；本快照 Revision ≥ 参数 Revision 即接受</li>
 *   <li>{@link #equalsExact(SlaveIdentity)} — 全 4 元组必须完全等</li>
 * </ul>
 *
 * <p>线程安全：内部数据全部 final。
 */
@SuppressWarnings("unused")
public final class SlaveIdentity {

    // ============================================================
    //  字段
    // ============================================================

    private final int slaveNum;
    /**
     * Each identity number is held as a long carrying the unsigned 32-bit value, so a vendor read
     * as int -1 is stored as 0xFFFFFFFF (4294967295) and comparisons never see negative values.
     */
    private final long vendorId;
    private final long productId;
    private final long revisionId;
    private final long serialNumber;
    private final String name;
    private final String deviceName;

    public SlaveIdentity(int slaveNum, long vendorId, long productId,
                         long revisionId, long serialNumber,
                         String name, String deviceName) {
        this.slaveNum = slaveNum;
        // Masking here as well as in readUnsignedInt gives values passed straight to the public
        // constructor the same 0..0xFFFFFFFF range; bits above 32 are dropped, so 0x1_0000_0005L
        // becomes 5.
        this.vendorId = vendorId & 0xFFFFFFFFL;
        this.productId = productId & 0xFFFFFFFFL;
        this.revisionId = revisionId & 0xFFFFFFFFL;
        this.serialNumber = serialNumber & 0xFFFFFFFFL;
        // Null names become empty strings, so equals and toString never meet null.
        this.name = (name != null) ? name : "";
        this.deviceName = (deviceName != null) ? deviceName : "";
    }

    // ============================================================
    //  工厂
    // ============================================================

    /**
     * 拍一张照。{@code null} 从站返回"空快照"（4 元组全 0，name 空串），便于流水线兜底。
     * 读取任一字段抛异常时该字段记为 0 或空串。
     */
    public static SlaveIdentity snapshot(Slave slave) {
        // A null slave yields an identity whose numbers are all zero, so a pipeline keeps one
        // entry per input instead of failing.
        if (slave == null) {
            return new SlaveIdentity(0, 0L, 0L, 0L, 0L, "", "");
        }
        return new SlaveIdentity(
                slave.SlaveNum,
                readUnsignedInt(slave::vendorId),
                readUnsignedInt(slave::productId),
                readUnsignedInt(slave::revision),
                readUnsignedInt(slave::serialNumber),
                readString(slave::name),
                readString(slave::driveName));
    }

    /**
     * Getter shapes that fit the Slave method references used in snapshot; the helpers below call
     * them inside try blocks.
     */
    @FunctionalInterface
    private interface IntGetter { int getAsInt(); }

    @FunctionalInterface
    private interface StringGetter { String get(); }

    private static long readUnsignedInt(IntGetter g) {
        // Any Throwable from the getter, errors included, yields 0 instead of propagating, so one
        // unreadable field does not abort the whole snapshot.
        try { return g.getAsInt() & 0xFFFFFFFFL; }
        catch (Throwable t) { return 0L; }
    }

    private static String readString(StringGetter g) {
        // A getter that returns null and one that throws both give an empty string.
        try { String s = g.get(); return s != null ? s : ""; }
        catch (Throwable t) { return ""; }
    }

    // ============================================================
    //  字段访问
    // ============================================================

    public int   slaveNum()    { return slaveNum; }
    public long  vendorId()    { return vendorId; }
    public long  productId()   { return productId; }
    public long  revisionId()  { return revisionId; }
    public long  serialNumber(){ return serialNumber; }
    public String name()       { return name; }
    public String deviceName() { return deviceName; }

    // ============================================================
    //  比对
    // ============================================================

    /**
     * 模糊匹配 — Vendor 与 Product 必须相等，且本快照的 Revision 不低于参数的 Revision。
     */
    public boolean matchesIdentity(SlaveIdentity other) {
        if (other == null) return false;
        // Revisions are compared after unsigned masking, so 0x80000000 counts as newer than
        // 0x7FFFFFFF; this revision 3 against a required 2 matches, while 1 against 2 does not.
        // The check is one-directional: a.matchesIdentity(b) can be true while
        // b.matchesIdentity(a) is false.
        return this.vendorId == other.vendorId
                && this.productId == other.productId
                && this.revisionId >= other.revisionId;
    }

    /**
     * 严格匹配 — Vendor + Product + Revision + SerialNo 四元组必须完全相等。
     */
    public boolean equalsExact(SlaveIdentity other) {
        if (other == null) return false;
        // Slave number and names are ignored here, so the same device found at a different bus
        // position still matches exactly.
        return this.vendorId == other.vendorId
                && this.productId == other.productId
                && this.revisionId == other.revisionId
                && this.serialNumber == other.serialNumber;
    }

    // ============================================================
    //  诊断
    // ============================================================

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SlaveIdentity)) return false;
        SlaveIdentity that = (SlaveIdentity) o;
        // Unlike equalsExact, value equality also requires the same slave number and names, so two
        // snapshots of one device taken at different positions are not equal.
        return slaveNum == that.slaveNum
                && vendorId == that.vendorId
                && productId == that.productId
                && revisionId == that.revisionId
                && serialNumber == that.serialNumber
                && Objects.equals(name, that.name)
                && Objects.equals(deviceName, that.deviceName);
    }

    @Override public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping the equals/hashCode contract
        // for use as a map or set key.
        return Objects.hash(slaveNum, vendorId, productId, revisionId, serialNumber, name, deviceName);
    }

    @Override public String toString() {
        // %08X pads each masked value to eight hex digits, so vendor 2 prints as 0x00000002.
        return String.format(
                "SlaveIdentity[slave=%d V=0x%08X P=0x%08X R=0x%08X S=0x%08X name=%s drive=%s]",
                slaveNum, vendorId, productId, revisionId, serialNumber, name, deviceName);
    }
}
