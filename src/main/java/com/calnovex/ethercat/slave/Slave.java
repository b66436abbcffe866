/*
 * Wraps one EtherCAT slave, named by a master index and a slave number, as a handle whose methods
 * pass those two numbers to the native CalnovexCore library through JNA and convert the results.
 * Protocol and feature helpers such as CoE, DC, PDO, SII and CiA402 are built on first access and
 * then cached in fields, so each accessor hands back the same object on later calls. Reads mostly
 * pass native values through, masking unsigned ones wider, and many diagnostic reads catch any
 * Throwable and return a fixed fallback. Writes check ranges in Java before the native call, and
 * the watchdog setters read the native last error to tell a rejected value apart from a raised
 * one. Apart from the cached helpers, the one mutable piece of state held here is the declared
 * configuration source.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.ConfigSource;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EcatSlaveDiag;
import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.internal.CalnovexCoreInternal;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

/**
 * EtherCAT 从站接口
 *
 * 提供从站操作和通信功能:
 * - 邮箱协议访问（CoE/SoE/FoE/EoE/AoE/VoE/FSoE）
 * - PDO 数据交换
 * - DC 同步配置
 * - 看门狗设置与配置/状态读回（GetSlaveWatchdogConfig / GetSlaveWatchdogStatus）
 */
public class Slave {

    // ==================== 核心字段 ====================

    public final short SlaveNum;
    /**
     * Together with SlaveNum this index is handed to the native calls below, so a Slave stores no
     * slave data itself; every value it returns is fetched fresh from native code.
     */
    public final short MasterIndex;

    /**
     * Both constructors end up in the three-argument one, which sets this to the shared
     * CalnovexCore.INSTANCE, so all Slave objects talk to the same native binding.
     */
    private final CalnovexCore core;

    /** 所属 master 的引用; 两参构造时为 null */
    private final EtherCATMaster master;

    /**
     * Used by the one-argument setState overload; callers who need a different AL transition limit
     * use setState(state, timeoutMs) instead.
     */
    private static final int DEFAULT_TIMEOUT_MS = 3000;

    /** 从站异步事件接收器 */
    private final SlaveEvents events = new SlaveEvents();

    /**
     * Each helper field below starts null and is filled by its accessor on the first call, then
     * reused, so state a helper keeps lives as long as this Slave object.
     */
    private CoE coe;
    private SoE soe;
    private FoE foe;
    private EoE eoe;
    private AoE aoe;
    private VoE voe;
    private FSoE fsoe;
    private DC dc;
    private PDO pdo;
    private SlavePdo slavePdoHandle;
    private SlaveStats stats;
    private SlaveTopology topologyHandle;
    private CiA402 cia402Handle;
    private CiA401 cia401Handle;
    private Sii sii;
    private MDP mdp;
    private SlaveDevice slaveDevice;
    private Startup.StartupParameterList startupParameterList;

    /**
     * 配置来源声明: 本从站当前已配置 ENI 还是 DENI.
     *
     * <p>
     * 新建时为 {@link ConfigSource#UNKNOWN} (未声明).
     */
    private volatile ConfigSource configSource = ConfigSource.UNKNOWN;

    public static final int WATCHDOG_STATUS_UNKNOWN = 0xFF;
    /**
     * Upper bound checked in Java by both setWatchdog and setPdiWatchdog before calling native
     * code; values above it throw IllegalArgumentException without touching the slave.
     */
    public static final int WATCHDOG_MAX_MS = 6553;

    /**
     * native 拒绝看门狗写入 (超出寄存器上限, 未写入任何寄存器) 时的 last error.
     */
    private static final int ERROR_INVALID_PARAMETER = 87;

    /**
     * 看门狗请求被拓扑安全下限抬升后写入时的 last error (0x20000011).
     */
    private static final int ERROR_WATCHDOG_BLOCKED = 536870929;

    // ========== 构造 ==========

    /**
     * 构造器, 不持有 master 引用.
     */
    public Slave(short masterIndex, short slaveNum) {
        // Delegates with a null master; such a Slave always gets fromRaw(0) from alStatusMirror
        // and passes null to the DC helper.
        this(masterIndex, slaveNum, null);
    }

    /**
     * 构造器, 持有所属 master 引用.
     */
    public Slave(short masterIndex, short slaveNum, EtherCATMaster master) {
        // The indices are stored as given with no range check, so an out-of-range slave number
        // only shows up when a native call is made.
        this.MasterIndex = masterIndex;
        this.SlaveNum = slaveNum;
        this.core = CalnovexCore.INSTANCE;
        // Kept for alStatusMirror, which asks the master for its state, and for DC(), which hands
        // it to the DC helper.
        this.master = master;
    }

    // ==================== 事件通道 ====================

    /**
     * 从站异步事件接收器.
     *
     * @return 该从站的事件通道
     */
    public SlaveEvents events() {
        return events;
    }

    // ==================== 子 API ====================

    public CoE coe() {
        // Created on demand with the two indices, so a caller that never uses CoE never builds the
        // helper.
        if (coe == null) coe = new CoE(MasterIndex, SlaveNum);
        return coe;
    }

    public SoE soe() {
        if (soe == null) soe = new SoE(MasterIndex, SlaveNum);
        return soe;
    }

    public FoE foe() {
        if (foe == null) foe = new FoE(MasterIndex, SlaveNum);
        return foe;
    }

    public EoE eoe() {
        if (eoe == null) eoe = new EoE(MasterIndex, SlaveNum);
        return eoe;
    }

    public AoE aoe() {
        if (aoe == null) aoe = new AoE(MasterIndex, SlaveNum);
        return aoe;
    }

    public VoE voe() {
        if (voe == null) voe = new VoE(MasterIndex, SlaveNum);
        return voe;
    }

    public FSoE fsoe() {
        if (fsoe == null) fsoe = new FSoE(MasterIndex, SlaveNum);
        return fsoe;
    }

    public DC DC() {
        // Unlike the other protocol helpers, DC gets the master reference as well, which is null
        // when the two-argument constructor was used.
        if (dc == null) dc = new DC(MasterIndex, SlaveNum, master);
        return dc;
    }

    public PDO PDO() {
        if (pdo == null) pdo = new PDO(MasterIndex, SlaveNum);
        return pdo;
    }

    public SlavePdo slavePdo() {
        if (slavePdoHandle == null) slavePdoHandle = new SlavePdo(MasterIndex, SlaveNum);
        return slavePdoHandle;
    }

    public SlaveStats diagnostics() {
        if (stats == null) stats = new SlaveStats(MasterIndex, SlaveNum);
        return stats;
    }

    public SlaveTopology topology() {
        if (topologyHandle == null) topologyHandle = new SlaveTopology(MasterIndex, SlaveNum);
        return topologyHandle;
    }

    /** CiA-402 标准化访问入口 */
    public CiA402 cia402() {
        // CiA402, CiA401 and MDP receive this Slave itself rather than the raw indices, so they
        // can reach the other accessors of the same slave.
        if (cia402Handle == null) cia402Handle = new CiA402(this);
        return cia402Handle;
    }

    public CiA401 cia401() {
        if (cia401Handle == null) cia401Handle = new CiA401(this);
        return cia401Handle;
    }

    public Sii sii() {
        // Sii is the one helper here that receives the native core object explicitly along with
        // the indices.
        if (sii == null) sii = new Sii(core, MasterIndex, SlaveNum);
        return sii;
    }

    /** MDP 访问入口 */
    public MDP MDP() {
        if (mdp == null) mdp = new MDP(this);
        return mdp;
    }

    /** 包私有: 从站设备句柄 */
    SlaveDevice device() {
        // Package-private, so only classes in this package reach the device handle.
        if (slaveDevice == null) slaveDevice = new SlaveDevice(MasterIndex, SlaveNum);
        return slaveDevice;
    }

    /**
     * 启动参数: (master, slave) 级启动参数列表.
     *
     * <p>延迟创建, 每个 Slave 实例缓存一份 StartupParameterList 句柄.
     */
    public Startup.StartupParameterList startupParameters() {
        // Built on first request and cached, so later calls return the same parameter list object
        // for this (master, slave) pair.
        if (startupParameterList == null) {
            startupParameterList = new Startup.StartupParameterList(MasterIndex, SlaveNum);
        }
        return startupParameterList;
    }

    // ==================== 基本信息 ====================

    public short aliasAddress() {
        // Passed straight from native; the alias is returned as a signed short, so values above
        // 0x7FFF come back negative.
        return core.GetSlaveAliasAddr(MasterIndex, SlaveNum);
    }

    public String name() {
        // Any Throwable, including native link errors, is turned into an empty string, so callers
        // cannot tell a failed read from an unnamed slave.
        try {
            return readName(true);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Same handling as name(), but reads the device name instead of the slave name through the
     * shared readName helper.
     */
    public String driveName() {
        try {
            return readName(false);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reads into a fixed 64-byte buffer, clamps the native count to that size, cuts at the first
     * NUL and decodes UTF-8. Example: native reports 6 and the buffer holds "Drive" then a zero
     * byte, so len is 6, end becomes 5 and the result is "Drive".
     */
    private String readName(boolean slaveName) {
        byte[] buf = new byte[64];
        int written = slaveName
                ? core.GetSlaveName(MasterIndex, SlaveNum, buf, buf.length)
                : core.GetSlaveDeviceName(MasterIndex, SlaveNum, buf, buf.length);
        // Zero or a negative count is taken as no name at all.
        if (written <= 0) return "";
        // A count larger than the buffer, for example 100, is clamped to 64 so the loop and the
        // String constructor never read past the array.
        int len = written > buf.length ? buf.length : written;
        int end = len;
        // If no zero byte is found within len, end stays at len and the whole returned span is
        // decoded.
        for (int i = 0; i < len; i++) {
            if (buf[i] == 0) {
                end = i;
                break;
            }
        }
        // A name that starts with a NUL yields an empty string rather than decoding zero bytes.
        if (end == 0) return "";
        // trim() removes surrounding whitespace and control padding that some devices put around
        // the name.
        return new String(buf, 0, end, StandardCharsets.UTF_8).trim();
    }

    public int vendorId() {
        return core.GetSlaveVendorId(MasterIndex, SlaveNum);
    }

    public int productId() {
        return core.GetSlaveProductCode(MasterIndex, SlaveNum);
    }

    public int revId() {
        return core.GetSlaveRevision(MasterIndex, SlaveNum);
    }

    /**
     * Alias of revId(); both read the same native revision value.
     */
    public int revision() {
        return revId();
    }

    public int serialNumber() {
        return core.GetSlaveSerialNumber(MasterIndex, SlaveNum);
    }

    /**
     * 尝试获取从站序列号。
     *
     * <p>策略：
     * <ol>
     *   <li>优先使用 {@link #serialNumber()}</li>
     *   <li>若返回 0，则回退读取 SII EEPROM 的 {@link Sii#tryReadSerialNumber(int[])}</li>
     * </ol>
     *
     * @param outSerial 输出数组，长度至少为 1；成功时写入 [0]
     * @return true 表示成功获取到序列号；false 表示未能获取
     */
    public boolean tryGetSerialNumber(int[] outSerial) {
        // The array is an out-parameter, so a null or empty array is a caller error and fails fast
        // instead of returning false.
        if (outSerial == null || outSerial.length < 1) {
            throw new IllegalArgumentException("outSerial 必须是长度至少 1 的出参数组");
        }
        // Cleared up front so the array holds 0 on every path that returns false.
        outSerial[0] = 0;

        int sn = serialNumber();
        // A serial of 0 counts as missing, so a device whose real serial is 0 always goes on to
        // the SII fallback.
        if (sn != 0) {
            outSerial[0] = sn;
            return true;
        }

        int[] siiSerial = new int[1];
        // Only the OK status is accepted; any other SiiReadStatus leaves the result at 0 and
        // returns false.
        SiiReadStatus st = sii().tryReadSerialNumber(siiSerial);
        if (st == SiiReadStatus.OK) {
            outSerial[0] = siiSerial[0];
            return true;
        }

        outSerial[0] = 0;
        return false;
    }

    /**
     * Configured station address as kept by native code, returned as a signed short.
     */
    public short configAddr() {
        return core.GetSlaveConfigAddr(MasterIndex, SlaveNum);
    }

    /**
     * Widens the slave number to int; a number above 0x7FFF would come back negative because no
     * mask is applied.
     */
    public int index() {
        return SlaveNum;
    }

    /** 查询本从站当前已配置的配置文件来源 (ENI/DENI/UNKNOWN). */
    public ConfigSource getConfigSource() {
        // Reads the volatile field, so a value set on another thread is seen without extra
        // locking.
        return configSource;
    }

    /**
     * 设置本从站已配置的配置文件来源.
     *
     * <p>
     * {@link ConfigSource#UNKNOWN} 表示"未声明", 不能显式写入.
     *
     * @throws IllegalArgumentException if source is null or UNKNOWN
     */
    public void setConfigSource(ConfigSource source) {
        // UNKNOWN is reserved as the initial undeclared value, so a caller can declare only ENI or
        // DENI and can never reset the field back.
        if (source == null || source == ConfigSource.UNKNOWN) {
            throw new IllegalArgumentException(
                    "配置来源只能声明为 ENI 或 DENI（UNKNOWN = 未声明，不能显式写入）");
        }
        // The old value is captured before the write so the debug log line shows the transition,
        // for example UNKNOWN → ENI.
        ConfigSource previous = this.configSource;
        this.configSource = source;
        LogManager.getInstance().addLog(
                LogManager.LogCategory.DEBUG,
                "[ConfigSource] 从站 " + SlaveNum + ": 配置来源声明 " + previous + " → " + source);
    }

    // ==================== 状态 ====================

    public EcState state() {
        // Masking to the low 8 bits keeps a sign-extended byte from turning into a negative lookup
        // key, for example -8 becomes 248.
        return EcState.fromValue(core.GetSlaveState(MasterIndex, SlaveNum) & 0xFF);
    }

    public EtherCATTypes.EcALState errorCode() {
        // Masks to 16 bits so AL status codes above 0x7FFF are looked up as positive values.
        return EtherCATTypes.EcALState.fromValue(core.GetSlaveALStatusCode(MasterIndex, SlaveNum) & 0xFFFF);
    }

    public EcState stateLive() {
        // The live variants differ from state() and errorCode() in catching any Throwable and
        // returning the entry for 0 instead of propagating.
        try { return EcState.fromValue(core.GetSlaveStateLive(MasterIndex, SlaveNum) & 0xFF); }
        catch (Throwable ignored) { return EcState.fromValue(0); }
    }

    public EtherCATTypes.EcALState errorCodeLive() {
        try { return EtherCATTypes.EcALState.fromValue(core.GetSlaveALStatusCodeLive(MasterIndex, SlaveNum) & 0xFFFF); }
        catch (Throwable ignored) { return EtherCATTypes.EcALState.fromValue(0); }
    }

    public EcatSlaveDiag.EcWcContributed wcContributed() {
        // Any failure maps to UNKNOWN, so callers never get an exception from this diagnostic
        // read.
        try { return EcatSlaveDiag.EcWcContributed.fromByte(core.GetSlaveWcState(MasterIndex, SlaveNum) & 0xFF); }
        catch (Throwable ignored) { return EcatSlaveDiag.EcWcContributed.UNKNOWN; }
    }

    /**
     * The mirror is read only when the owning master reports OP; a Slave without a master, or one
     * whose master state read throws, always gets fromRaw(0).
     */
    public EcatSlaveDiag.EcAlStatusMirror alStatusMirror() {
        // 仅在主站处于 OP 时读取 AL 镜像; 否则返回 fromRaw(0)。
        boolean opMirror = false;
        if (master != null) {
            // A failing master state query is treated the same as the master not being in OP.
            try { opMirror = master.state() == EcState.OP; }
            catch (Throwable ignored) { opMirror = false; }
        }
        if (!opMirror) return EcatSlaveDiag.EcAlStatusMirror.fromRaw(0);
        // Even in OP a native failure falls back to fromRaw(0), so callers cannot tell "not in OP"
        // from "read failed" by the result.
        try { return EcatSlaveDiag.EcAlStatusMirror.fromRaw(core.GetSlaveAlStatusMirror(MasterIndex, SlaveNum) & 0xFFFF); }
        catch (Throwable ignored) { return EcatSlaveDiag.EcAlStatusMirror.fromRaw(0); }
    }

    public EcatSlaveDiag.EcMailboxHealth mailboxHealth() {
        // Low byte only, and UNKNOWN on any Throwable, matching wcContributed.
        try { return EcatSlaveDiag.EcMailboxHealth.fromByte(core.GetSlaveMailboxHealth(MasterIndex, SlaveNum) & 0xFF); }
        catch (Throwable ignored) { return EcatSlaveDiag.EcMailboxHealth.UNKNOWN; }
    }

    public boolean isFreeRunDemoted() {
        // Any nonzero low byte counts as demoted; a failed read reports not demoted.
        try { return (core.GetSlaveFreeRunDemoted(MasterIndex, SlaveNum) & 0xFF) != 0; }
        catch (Throwable ignored) { return false; }
    }

    public long healthDegradedCount() {
        // Read as an unsigned 32-bit count, so a native value of -1 comes back as 4294967295
        // instead of a negative number.
        try { return core.GetSlaveHealthDegradedCount(MasterIndex, SlaveNum) & 0xFFFFFFFFL; }
        catch (Throwable ignored) { return 0L; }
    }

    public boolean recoverMailboxHealth() {
        // A thrown error is reported the same way as a native refusal, as false.
        try { return core.RecoverSlaveMailboxHealth(MasterIndex, SlaveNum); }
        catch (Throwable ignored) { return false; }
    }

    public boolean isLost() {
        // A failed read reports the slave as lost, the opposite default from hasDC and
        // isFreeRunDemoted.
        try { return core.GetSlaveIsLost(MasterIndex, SlaveNum); }
        catch (Throwable ignored) { return true; }
    }

    // ==================== 硬件信息 ====================

    public boolean hasDC() {
        // Failure reports no DC support.
        try { return core.GetSlaveHasDC(MasterIndex, SlaveNum); }
        catch (Throwable ignored) { return false; }
    }

    public byte activePorts() {
        // Raw native byte with no masking, so a caller combining port bits should mask with 0xFF
        // first.
        return core.GetSlaveActivePorts(MasterIndex, SlaveNum);
    }

    // ==================== 内存映射信息 ====================

    public short ibits() {
        // The input and output size getters below pass native values through without range checks
        // or exception handling.
        return core.GetSlaveInputBits(MasterIndex, SlaveNum);
    }

    public int ibytes() {
        return core.GetSlaveInputBytes(MasterIndex, SlaveNum);
    }

    public int ioffset() {
        return core.GetSlaveInputOffset(MasterIndex, SlaveNum);
    }

    public byte istartbit() {
        return core.GetSlaveInputStartBit(MasterIndex, SlaveNum);
    }

    public short obits() {
        return core.GetSlaveOutputBits(MasterIndex, SlaveNum);
    }

    public int obytes() {
        return core.GetSlaveOutputBytes(MasterIndex, SlaveNum);
    }

    public int ooffset() {
        return core.GetSlaveOutputOffset(MasterIndex, SlaveNum);
    }

    public byte ostartbit() {
        return core.GetSlaveOutputStartBit(MasterIndex, SlaveNum);
    }

    // ==================== SII 标志 ====================

    public boolean blockLRW() {
        // The SII flag getters below are thin native reads with no fallback; an exception from
        // native code propagates to the caller.
        return core.GetSlaveBlockLRW(MasterIndex, SlaveNum);
    }

    public short ebusCurrent() {
        return core.GetSlaveEbusCurrent(MasterIndex, SlaveNum);
    }

    public boolean eep8ByteAddressing() {
        return core.GetSlaveEep8Byte(MasterIndex, SlaveNum);
    }

    public byte eepPDI() {
        return core.GetSlaveEepPDI(MasterIndex, SlaveNum);
    }

    public byte coeDetails() {
        return core.GetSlaveCoEDetails(MasterIndex, SlaveNum);
    }

    public byte foeDetails() {
        return core.GetSlaveFoEDetails(MasterIndex, SlaveNum);
    }

    public byte eoeDetails() {
        return core.GetSlaveEoEDetails(MasterIndex, SlaveNum);
    }

    public byte soeDetails() {
        return core.GetSlaveSoEDetails(MasterIndex, SlaveNum);
    }

    /**
     * 读取 SII 声明的 mailbox 支持协议 (mbx_proto bitmap).
     *
     * <p>返回 EnumSet, 包含本从站 SII 声明支持的全部 mailbox 协议.
     *
     * @return 包含本从站支持的全部 MailboxProtocol 的 EnumSet; 异常时返回 null.
     */
    public EnumSet<EtherCATTypes.MailboxProtocol> mbxProto() {
        // The native value is masked to 16 bits before converting, so the bitmap is read as
        // unsigned.
        try {
            int raw = core.GetSlaveMailboxProto(MasterIndex, SlaveNum) & 0xFFFF;
            return EtherCATTypes.MailboxProtocol.fromBitmap(raw);
        } catch (Throwable t) {
            // 失败显式记录, 返回 null 而不是空集合
            LogManager.getInstance().addLog(
                    LogManager.LogCategory.WARNING,
                    "MbxProto: 从站 " + SlaveNum + " 读取 SII mbx_proto 失败, 返回 null (不冒充'无邮箱协议'): "
                            + t.getClass().getSimpleName() + ": " + t.getMessage());
            // Null is returned on failure so callers do not mistake a failed read for an empty set
            // meaning no mailbox protocols.
            return null;
        }
    }

    /**
     * 直接读取 mbx_proto 原始 uint16.
     *
     * @return mbx_proto 原始 16 位值; 异常时返回 0.
     */
    public short mbxProtoRaw() {
        try {
            // Unlike mbxProto, failure here returns 0, which looks the same as a slave declaring
            // no protocols.
            return core.GetSlaveMailboxProto(MasterIndex, SlaveNum);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * 检查从站是否支持指定 mailbox 协议.
     *
     * @param bit 目标协议枚举.
     * @return true 仅当 mbx_proto 读取成功且包含该协议时; 需要区分读取失败请用
     *         {@link #protocolSupportState(EtherCATTypes.MailboxProtocol)}.
     * @throws IllegalArgumentException if bit is null
     */
    public boolean hasProtocol(EtherCATTypes.MailboxProtocol bit) {
        if (bit == null) throw new IllegalArgumentException("bit 不能为 null");
        // Collapses the three-way answer of protocolSupportState into a boolean, so both "not
        // declared" and "read failed" give false.
        Boolean state = protocolSupportState(bit);
        return state != null && state;
    }

    /**
     * 读 SII mbx_proto 判断是否支持协议.
     *
     * <ul>
     *   <li>{@code TRUE} — bitmap 包含该协议</li>
     *   <li>{@code null} — 不包含, 或读取失败</li>
     * </ul>
     *
     * @param bit 目标协议枚举.
     * @return Boolean TRUE / null; 永不返回 false.
     * @throws IllegalArgumentException if bit is null
     */
    public Boolean protocolSupportState(EtherCATTypes.MailboxProtocol bit) {
        // Checked again here because this method is public and can be called without hasProtocol.
        if (bit == null) throw new IllegalArgumentException("bit 不能为 null");
        // Each call makes a fresh native read; nothing is cached between calls.
        EnumSet<EtherCATTypes.MailboxProtocol> set = mbxProto();
        if (set == null) return null; // mbxProto 异常返回 null
        // Boolean.FALSE is never returned; a protocol absent from a successfully read bitmap also
        // gives null, as the method's own doc states.
        return set.contains(bit) ? Boolean.TRUE : null;
    }

    /** 快捷: 是否支持 CoE (CANopen over EtherCAT). */
    public boolean supportsCoE() { return coe().isSupported(); }

    /** CoE 支持态快捷 — 直接复用 {@link CoE#supportState()}。 */
    public Boolean coeSupportState() { return coe().supportState(); }

    /** 快捷: 是否支持 FoE (File over EtherCAT). */
    public boolean supportsFoE() { return foe().isSupported(); }

    /** FoE 支持态快捷 — 直接复用 {@link FoE#supportsFoE()}。 */
    public Boolean foeSupportState() { return foe().supportsFoE(); }

    /** 快捷: 是否支持 EoE (Ethernet over EtherCAT). */
    public boolean supportsEoE() { return eoe().isSupported(); }

    /** EoE 支持态快捷 — 直接复用 {@link EoE#supportState()}。 */
    public Boolean eoeSupportState() { return eoe().supportState(); }

    /** 快捷: 是否支持 SoE (Servo Drive Profile over EtherCAT). */
    public boolean supportsSoE() { return soe().isSupported(); }

    /** SoE 支持态快捷 — 直接复用 {@link SoE#supportState()}。 */
    public Boolean soeSupportState() { return soe().supportState(); }

    /** 快捷: 是否支持 AoE. */
    public boolean supportsAoE() { return aoe().isSupported(); }

    /** AoE 支持态快捷 — 直接复用 {@link AoE#supportState()}。 */
    public Boolean aoeSupportState() { return aoe().supportState(); }

    /** 快捷: 是否支持 VoE. */
    public boolean supportsVoE() { return voe().isSupported(); }

    /** VoE 支持态快捷 — 直接复用 {@link VoE#supportState()}。 */
    public Boolean voeSupportState() { return voe().supportState(); }

    /**
     * Returns the mailbox write length; the read length has its own getter below.
     */
    public short mbxLength() {
        return core.GetSlaveMailboxWriteLength(MasterIndex, SlaveNum);
    }

    public short mbxReadLength() {
        return core.GetSlaveMailboxReadLength(MasterIndex, SlaveNum);
    }

    public short mbxReadOffset() {
        return core.GetSlaveMailboxReadOffset(MasterIndex, SlaveNum);
    }

    public short mbxWriteOffset() {
        return core.GetSlaveMailboxWriteOffset(MasterIndex, SlaveNum);
    }

    public byte mbxCount() {
        return core.GetSlaveMbxCount(MasterIndex, SlaveNum);
    }

    /**
     * The four FMMU getters return each FMMU's function byte straight from native code.
     */
    public byte fMMU0Function() {
        return core.GetSlaveFMMU0Function(MasterIndex, SlaveNum);
    }

    public byte fMMU1Function() {
        return core.GetSlaveFMMU1Function(MasterIndex, SlaveNum);
    }

    public byte fMMU2Function() {
        return core.GetSlaveFMMU2Function(MasterIndex, SlaveNum);
    }

    public byte fMMU3Function() {
        return core.GetSlaveFMMU3Function(MasterIndex, SlaveNum);
    }

    // ==================== 拓扑信息 ====================

    /**
     * 返回 DC 激活位图（无符号 16 位）。
     */
    public int dcActive() {
        // Masked to 16 bits so a bitmap with the top bit set reads as a positive int.
        return core.GetSlaveDCActive(MasterIndex, SlaveNum) & 0xFFFF;
    }

    public int dcCycle0() {
        return core.GetSlaveDCCycle0(MasterIndex, SlaveNum);
    }

    public int dcCycle1() {
        return core.GetSlaveDCCycle1(MasterIndex, SlaveNum);
    }

    public int dcShift() {
        return core.GetSlaveDCShift(MasterIndex, SlaveNum);
    }

    /**
     * Next and previous DC neighbour values are masked to unsigned 16 bits; dcCycle0, dcCycle1 and
     * dcShift are passed through signed.
     */
    public int dcNext() {
        return core.GetSlaveDCNext(MasterIndex, SlaveNum) & 0xFFFF;
    }

    public int dcPrevious() {
        return core.GetSlaveDCPrevious(MasterIndex, SlaveNum) & 0xFFFF;
    }

    public int pDelay() {
        return core.GetSlavePDelay(MasterIndex, SlaveNum);
    }

    public byte entryPort() {
        return core.GetSlaveEntryPort(MasterIndex, SlaveNum);
    }

    public int parentPort() {
        return core.GetSlaveParentPort(MasterIndex, SlaveNum);
    }

    public int parentStation() {
        // Masked to 16 bits so parent station numbers above 0x7FFF read as positive.
        return core.GetSlaveParentStation(MasterIndex, SlaveNum) & 0xFFFF;
    }

    public byte physicalType() {
        return core.GetSlavePhysicalType(MasterIndex, SlaveNum);
    }

    public int linkCount() {
        return core.GetSlaveLinkCount(MasterIndex, SlaveNum);
    }

    /**
     * 返回拓扑类型码。
     *
     * @return 拓扑类型码 0-4；超出范围或异常时返回 -1
     */
    public int topologyType() {
        try {
            // The low 8 bits are taken first, so only codes 0 to 4 pass through and any other byte
            // value, such as 5 or 255, becomes -1.
            int v = core.GetSlaveTopologyType(MasterIndex, SlaveNum) & 0xFF;
            return (v >= 0 && v <= 4) ? v : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** 返回 {@link #linkCount()}。 */
    public int topologyByte() {
        // Returns the same value as linkCount(); no separate native topology byte is read.
        return linkCount();
    }

    /**
     * 原样透传 native SlaveP1FoldbackOnly 的返回值。
     */
    public int p1FoldbackOnly() {
        // Passes the native int through with no mapping or exception handling.
        return core.SlaveP1FoldbackOnly(MasterIndex, SlaveNum);
    }

    // ==================== PDO Group ====================

    /**
     * 读取从站当前绑定的 PDO Group 索引.
     *
     * @return PDO Group 索引
     */
    public byte group() {
        // Signed byte straight from native code with no range mapping.
        return core.GetSlaveGroup(MasterIndex, SlaveNum);
    }

    /**
     * 设置从站所属 PDO Group（0-7）.
     *
     * <p><b>前置约束</b>: 仅允许在 SAFE_OP 之前修改.</p>
     *
     * @param groupNum 组索引; 必须在 [0, 7] 范围内, 否则抛 IllegalArgumentException
     * @throws IllegalArgumentException groupNum 越界
     * @throws IllegalStateException    native 返回 false
     */
    public void group(byte groupNum) {
        // Checked before the native call so an out-of-range value such as 8 or -1 never reaches
        // native code.
        if (groupNum < 0 || groupNum > 7) {
            throw new IllegalArgumentException("组号必须在 0-7 范围内，收到 " + groupNum);
        }
        // A native false is turned into an exception whose message points at the rule that the
        // group may be changed only before SAFE_OP.
        if (!core.SetSlaveGroup(MasterIndex, SlaveNum, groupNum)) {
            throw new IllegalStateException("从站 " + (SlaveNum & 0xFFFF) + " 的 PDO 组设置失败（group="
                    + groupNum + "）；仅允许在 SAFE_OP 之前修改。");
        }
    }

    // ==================== Optional / Frame Repeat / DCReceiveTime ====================

    /**
     * 读取从站是否被标记为可选从站.
     */
    public boolean isOptional() {
        // Plain native read; the setter overload of the same name follows.
        return core.GetSlaveOptional(MasterIndex, SlaveNum);
    }

    /**
     * 设置从站可选标记.
     *
     * <p><b>前置约束</b>: 仅允许在 SetState(OP) 之前设置.</p>
     *
     * @throws IllegalStateException native 返回 false
     */
    public void isOptional(boolean optional) {
        // Same pattern as group(byte): a native refusal becomes IllegalStateException, here citing
        // the rule that the flag must be set before SetState(OP).
        if (!core.SetSlaveOptional(MasterIndex, SlaveNum, optional)) {
            throw new IllegalStateException("从站 " + (SlaveNum & 0xFFFF) + " 的可选从站标记设置失败（isOptional="
                    + optional + "）；仅允许在 SetState(OP) 之前设置。");
        }
    }

    /**
     * 读取从站的帧重发支持标记.
     */
    public boolean supportsFrameRepeat() {
        // Reads the flag that the overload below sets.
        return core.GetSlaveSupportsFrameRepeat(MasterIndex, SlaveNum);
    }

    /**
     * 启用/停用从站的帧重发支持标记.
     *
     * @throws IllegalStateException native 拒绝设置
     */
    public void supportsFrameRepeat(boolean enabled) {
        // No Java-side precondition; only the native result decides, and false becomes an
        // exception.
        if (!core.SetSlaveSupportsFrameRepeat(MasterIndex, SlaveNum, enabled)) {
            throw new IllegalStateException("从站 " + (SlaveNum & 0xFFFF) + " 的帧重发支持标记设置失败（supportsFrameRepeat="
                    + enabled + "）。");
        }
    }

    /** 本从站的 DC 接收时间 A。 */
    public int dcReceiveTimeA() { return core.GetSlaveDCReceiveTimeA(MasterIndex, SlaveNum); }

    /** 本从站的 DC 接收时间 B。 */
    public int dcReceiveTimeB() { return core.GetSlaveDCReceiveTimeB(MasterIndex, SlaveNum); }

    /** 本从站的 DC 接收时间 C。 */
    public int dcReceiveTimeC() { return core.GetSlaveDCReceiveTimeC(MasterIndex, SlaveNum); }

    /** 本从站的 DC 接收时间 D。 */
    public int dcReceiveTimeD() { return core.GetSlaveDCReceiveTimeD(MasterIndex, SlaveNum); }

    /** 本从站的 DC 父端口索引。 */
    public int dcParentPort() { return core.GetSlaveDCParentPort(MasterIndex, SlaveNum); }

    // ==================== Watchdog ====================

    /**
     * 读取从站当前的看门狗配置
     *
     * @return int[3] = {WdDivider, WdTimePdi, WdTimePd}；失败返回 null
     */
    public int[] getWatchdogConfig() {
        // The native call fills a fresh struct, and each 16-bit field is masked so a register
        // value of 0xFFFF comes back as 65535 rather than -1.
        CalnovexCore.WatchdogConfig cfg = new CalnovexCore.WatchdogConfig();
        boolean ok = core.GetSlaveWatchdogConfig(MasterIndex, SlaveNum, cfg);
        // Null signals a failed read; watchdogConfigKnown and safeWatchdogMs rely on this.
        if (!ok) return null;
        return new int[] {
                cfg.WdDivider & 0xFFFF,
                cfg.WdTimePdi & 0xFFFF,
                cfg.WdTimePd & 0xFFFF
        };
    }

    /**
     * 读取看门狗状态
     *
     * @return int[6] = {WdStatus, WdCounter, WdDivider, WdTimePd, WdCounterPdi, ValidMask}；失败返回 null
     */
    public int[] getWatchdogStatus() {
        // Status and counter fields are 8-bit and masked with 0xFF; divider, time and mask fields
        // are 16-bit and masked with 0xFFFF.
        CalnovexCore.WatchdogStatus st = new CalnovexCore.WatchdogStatus();
        boolean ok = core.GetSlaveWatchdogStatus(MasterIndex, SlaveNum, st);
        if (!ok) return null;
        return new int[] {
                st.WdStatus & 0xFF,
                st.WdCounter & 0xFF,
                st.WdDivider & 0xFFFF,
                st.WdTimePd & 0xFFFF,
                st.WdCounterPdi & 0xFF,
                st.ValidMask & 0xFFFF
        };
    }

    /**
     * 便捷：判断看门狗配置是否可读回
     */
    public boolean watchdogConfigKnown() {
        // Performs a full configuration read and discards the values, keeping only whether it
        // succeeded.
        return getWatchdogConfig() != null;
    }

    /**
     * 便捷：判断看门狗状态是否有效（ValidMask bit0）
     */
    public boolean watchdogStatusKnown() {
        int[] st = getWatchdogStatus();
        // Index 5 of the status array is ValidMask; the status counts as known only when the read
        // succeeded and bit 0 of that mask is set.
        return st != null && (st[5] & 0x01) != 0;
    }

    /** 查看从站是否启用了冗余功能 */
    public boolean redundancyActivated() { return core.GetSlaveRedundancyActivated(MasterIndex, SlaveNum); }

    /** 查看从站主链路是否断开 */
    public boolean primaryLinkBroken() { return core.GetSlavePrimaryLinkBroken(MasterIndex, SlaveNum); }

    /** 查看从站辅链路是否断开 */
    public boolean secondaryLinkBroken() { return core.GetSlaveSecondaryLinkBroken(MasterIndex, SlaveNum); }

    // ==================== ESI / MDP ====================

    /** 查询从站是否有 ESI。 */
    public boolean hasEsi() { return core.GetSlaveHasEsi(MasterIndex, SlaveNum); }

    /** 读取 ESI 版本（读取失败返回空串）。 */
    public String esiVersion() {
        // Fixed 64-byte buffer; a longer native string is cut at 64 bytes.
        byte[] buf = new byte[64];
        boolean ok = core.GetSlaveEsiVersion(MasterIndex, SlaveNum, buf, buf.length);
        if (!ok) return "";
        // Counts bytes up to the first NUL or the end of the buffer; unlike readName, the result
        // is not trimmed.
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }

    /** 查询从站是否有 MDP 信息。 */
    public boolean hasMDP() { return core.GetSlaveHasMDP(MasterIndex, SlaveNum); }

    /**
     * 读取厂商名称。
     *
     * @return VendorName 字符串；native 返回值 &lt;= 0 时返回空串。
     */
    public String vendorName() {
        // JNA native memory of 256 bytes is handed to the call, and getString reads it as a
        // NUL-terminated UTF-8 string.
        Memory mem = new Memory(256);
        int ret = core.GetSlaveVendorName(MasterIndex, SlaveNum, mem, 256);
        // Only the sign of the native return is checked; the text length is taken from the NUL in
        // memory, not from the returned value.
        if (ret <= 0) return "";
        return mem.getString(0, "UTF-8");
    }

    /**
     * 为指定从站设置ESI文件路径
     * @param esiFilePath ESI文件路径
     * @return native 返回码
     */
    public int setEsiFile(String esiFilePath) { return core.SetSlaveEsiFile(MasterIndex, SlaveNum, esiFilePath); }

    /**
     * 按 ESC 寄存器地址读取指定字节数的原始数据。
     *
     * @param registerAddress ESC 寄存器地址（0..0xFFFF）
     * @param size 字节数
     * @return 读到的原始字节（长度 {@code size}），或 null（失败）
     */
    public byte[] readRegister(int registerAddress, int size) {
        // A size of zero or less returns null without logging, unlike the address check that
        // follows.
        if (size <= 0) return null;
        // Addresses are limited to 16 bits so the cast to short below keeps every bit; for example
        // 0x8000 becomes -32768 with the same bit pattern.
        if (registerAddress < 0 || registerAddress > 0xFFFF) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "readRegister: 寄存器地址 " + registerAddress + " 超出 0..0xFFFF (slave="
                            + (SlaveNum & 0xFFFF) + ")");
            return null;
        }
        // Allocated at the requested size and returned unchanged on success, so the result always
        // has exactly size bytes.
        byte[] buf = new byte[size];
        try {
            boolean ok = core.ReadSlaveRegister(MasterIndex, SlaveNum, (short) registerAddress, buf, size);
            // A native refusal is logged at DEBUG level, while a thrown exception below is logged
            // at WARNING; both return null.
            if (!ok) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        String.format("readRegister 失败: 从站 %d 寄存器 0x%04X (size=%d)",
                                SlaveNum & 0xFFFF, registerAddress & 0xFFFF, size));
                return null;
            }
            return buf;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    String.format("readRegister 异常: 从站 %d 寄存器 0x%04X (size=%d): %s: %s",
                            SlaveNum & 0xFFFF, registerAddress & 0xFFFF, size,
                            t.getClass().getSimpleName(), t.getMessage()));
            return null;
        }
    }

    /**
     * 按 ESC 寄存器地址写入原始字节。
     *
     * <p>失败返 {@code false}（吞异常 + 日志，不向上抛）。
     *
     * @param registerAddress ESC 寄存器地址（0..0xFFFF）
     * @param data 要写入的原始字节
     * @return 写成功返 true，否则 false
     */
    public boolean writeRegister(int registerAddress, byte[] data) {
        // A null or empty array returns false without logging and without a native call.
        if (data == null || data.length == 0) return false;
        if (registerAddress < 0 || registerAddress > 0xFFFF) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "writeRegister: 寄存器地址 " + registerAddress + " 超出 0..0xFFFF (slave="
                            + (SlaveNum & 0xFFFF) + ")");
            return false;
        }
        try {
            // The full array length is written in one native call; a failure is logged but still
            // returned as false rather than thrown.
            boolean ok = core.WriteSlaveRegister(MasterIndex, SlaveNum, (short) registerAddress, data, data.length);
            if (!ok) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        String.format("writeRegister 失败: 从站 %d 寄存器 0x%04X (size=%d)",
                                SlaveNum & 0xFFFF, registerAddress & 0xFFFF, data.length));
            }
            return ok;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    String.format("writeRegister 异常: 从站 %d 寄存器 0x%04X (size=%d): %s: %s",
                            SlaveNum & 0xFFFF, registerAddress & 0xFFFF, data.length,
                            t.getClass().getSimpleName(), t.getMessage()));
            return false;
        }
    }

    /**
     * 写从站 DL 端口寄存器。写成功返 true，否则 false。
     */
    public boolean writeDLPort(byte value) {
        // The single byte is passed straight through; the result is the native success flag.
        return core.WriteSlaveDLPORT(MasterIndex, SlaveNum, value);
    }

    /**
     * 读从站 DL 端口寄存器。读成功返寄存器原值，失败返 0。
     */
    public byte readDLPort() {
        // The native call fills the reference on success; on failure 0 is returned, the same as a
        // register that really reads 0.
        ByteByReference out = new ByteByReference();
        return core.ReadSlaveDLPORT(MasterIndex, SlaveNum, out) ? out.getValue() : 0;
    }

    // ==================== EEPROM ====================

    // EEPROM 字节地址空间上限: 64 KiB.
    private static final int EEPROM_MAX_BYTES = 65536;

    /**
     * 读从站 SII EEPROM 原始字节。
     * byteOffset 拆分为 word 地址与字节偏移传给 native，length 为字节数。
     *
     * @param byteOffset EEPROM 起始字节偏移
     * @param length 读取字节数
     * @return 原始字节（native 读到的字节数少于 length 时截短），失败返回 null
     */
    public byte[] readEeprom(int byteOffset, int length) {
        // Rejects an empty request or a negative offset before any native call.
        if (length <= 0 || byteOffset < 0) return null;
        // Summed as long so a very large offset plus length cannot wrap around int and slip past
        // the 64 KiB check; for example 65534 + 4 = 65538 is refused.
        if ((long) byteOffset + (long) length > EEPROM_MAX_BYTES) return null;
        byte[] out = new byte[length];
        // The byte offset is split into a word address and a low bit; for example byteOffset 5
        // gives word 2 and byte 1, and the output array length is passed as the buffer size.
        int got = CalnovexCoreInternal.INSTANCE.D_1920(
                MasterIndex, SlaveNum, (short) (byteOffset >> 1), (byte) (byteOffset & 1), length, out, out.length);
        // A negative count means the read failed.
        if (got < 0) return null;
        if (got == length) return out;
        // A short read is copied into a smaller array, so a caller asking for 8 bytes who receives
        // 6 gets a 6-byte array.
        byte[] trimmed = new byte[got];
        System.arraycopy(out, 0, trimmed, 0, got);
        return trimmed;
    }

    /**
     * 写从站 SII EEPROM 原始字节（误改可致从站异常）。
     * byteOffset 偶数对齐，data 长度为偶数 byte。逐 word 调 SIIWriteWord（小端拼 word）。
     *
     * <p>入参约束（非法返回 {@code false}，不写 EEPROM）:
     * <ul>
     *   <li>data 为 null 或空
     *   <li>byteOffset &lt; 0、byteOffset 奇数
     *   <li>data 长度奇数
     *   <li>byteOffset + data.length 超出 EEPROM 64 KiB 地址空间
     * </ul>
     *
     * @return 全部 word 写入成功返回 true；任一 word 写失败或入参非法返回 false
     */
    public boolean writeEeprom(int byteOffset, byte[] data) {
        // The checks below run in order and each logs its reason before returning false, so
        // nothing is written unless every one passes.
        if (data == null || data.length == 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "writeEeprom: data 为 null 或空 (slave=" + SlaveNum + ")");
            return false;
        }
        if (byteOffset < 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "writeEeprom: byteOffset " + byteOffset + " < 0 (slave=" + SlaveNum + ")");
            return false;
        }
        // EEPROM writes go by 16-bit word, so an odd start would split a word; for example
        // byteOffset 7 is refused.
        if ((byteOffset & 1) != 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "writeEeprom: byteOffset " + byteOffset + " 必须偶数 (EEPROM 按 word 写入, slave=" + SlaveNum + ")");
            return false;
        }
        if ((data.length & 1) != 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "writeEeprom: data.length " + data.length + " 必须偶数 (EEPROM 按 word 写入, slave=" + SlaveNum + ")");
            return false;
        }
        // Long arithmetic again keeps the range check from overflowing for offsets near the int
        // limit.
        if ((long) byteOffset + (long) data.length > EEPROM_MAX_BYTES) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "writeEeprom: byteOffset " + byteOffset + " + length " + data.length
                            + " 超出 EEPROM 64 KiB 地址空间 (slave=" + SlaveNum + ")");
            return false;
        }
        // Example: byteOffset 8 with 4 data bytes gives word address 4 and 2 words, so words 4 and
        // 5 are written.
        int wordAddr = byteOffset >> 1;
        int words = data.length >> 1;
        for (int i = 0; i < words; i++) {
            // Little-endian packing: bytes {0x34, 0x12} become word 0x1234, the low byte first as
            // in the EEPROM image.
            short w = (short) ((data[i * 2] & 0xFF) | ((data[i * 2 + 1] & 0xFF) << 8));
            // A native result of 0 counts as failure and stops the loop at once; words written
            // before that point are not undone.
            if (core.SIIWriteWord(MasterIndex, SlaveNum, (short) (wordAddr + i), w) == 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "writeEeprom: SIIWriteWord 失败 word " + (wordAddr + i) + " (slave=" + SlaveNum + ")");
                return false;
            }
        }
        // Reached only when every word in the range was written successfully.
        return true;
    }

    /**
     * 配置从站某 SyncManager。
     *
     * <p>入参任一越界（smIndex 0-7 / startAddr·length 0-65535 / control 0-255）
     * 抛 IllegalArgumentException；合法入参时返回 native 结果。
     *
     * @throws IllegalArgumentException smIndex/startAddr/length/control 越范围
     */
    public boolean configureSyncManager(int smIndex, int startAddr, int length, int control, boolean enable) {
        // Each argument is range-checked to the width it will be cast to, so the casts below never
        // drop bits; for example startAddr 0xFFFF becomes short -1 with the same 16 bits.
        if (smIndex < 0 || smIndex > 7)
            throw new IllegalArgumentException("smIndex 必须在 0-7 范围内，收到 " + smIndex);
        if (startAddr < 0 || startAddr > 0xFFFF)
            throw new IllegalArgumentException("startAddr 必须在 0-65535 范围内，收到 " + startAddr);
        if (length < 0 || length > 0xFFFF)
            throw new IllegalArgumentException("length 必须在 0-65535 范围内，收到 " + length);
        if (control < 0 || control > 0xFF)
            throw new IllegalArgumentException("control 必须在 0-255 范围内，收到 " + control);
        // Once the checks pass, the native boolean is returned as is, without logging.
        return core.ConfigureSyncManager(MasterIndex, SlaveNum, (byte) smIndex,
                (short) startAddr, (short) length, (byte) control, enable);
    }

    /** 配置从站某 FMMU（参数按 native 宽度截断后透传）。 */
    boolean configureFmmu(int fmmuIndex, int logicalStartAddr, int length,
                               int logicalStartBit, int logicalStopBit,
                               int physicalStartAddr, int physicalStartBit,
                               int type, boolean enable) {
        // Package-private and unchecked: each value is narrowed to the native width, so
        // out-of-range input keeps only its low bits, for example fmmuIndex 256 becomes byte 0.
        return core.ConfigureFMMU(MasterIndex, SlaveNum, (byte) fmmuIndex,
                logicalStartAddr, (short) length,
                (byte) logicalStartBit, (byte) logicalStopBit,
                (short) physicalStartAddr, (byte) physicalStartBit,
                (byte) type, enable);
    }

    /** 启用从站 Output SyncManager */
    public boolean enableOutputSyncManager() {
        // Output SyncManager enable and disable go straight to native code and return its result.
        return core.EnableOutputSyncManager(MasterIndex, SlaveNum);
    }

    /** 禁用从站 Output SyncManager */
    public boolean disableOutputSyncManager() {
        return core.DisableOutputSyncManager(MasterIndex, SlaveNum);
    }

    // ==================== 看门狗设置 ====================

    /**
     * 设置看门狗超时 (ms)。
     *
     * @param wdMs 看门狗超时，单位 ms，范围 [0, 6553]（0 = 禁用；6553 ms 为计数寄存器上限）
     * @return 写入是否成功
     * @throws IllegalArgumentException wdMs 超出 [0, 6553]，或 native 以 ERROR_INVALID_PARAMETER 拒绝
     * @throws IllegalStateException    请求值被拓扑安全下限抬升后写入
     */
    public boolean setWatchdog(int wdMs) {
        // Range checked in Java first, so an out-of-range value throws before native code is
        // reached; 0 is let through and passed to native code.
        if (wdMs < 0 || wdMs > WATCHDOG_MAX_MS) {
            throw new IllegalArgumentException(
                    "看门狗超时必须在 0-" + WATCHDOG_MAX_MS
                            + "ms 范围内（0=禁用，" + WATCHDOG_MAX_MS
                            + "ms 为计数寄存器上限），收到 " + wdMs + "ms");
        }
        // The native call leaves an error code that is read on the next line.
        boolean ok = core.SetSlaveWatchdog(MasterIndex, SlaveNum, wdMs);
        // Read immediately after the call, before any other native call such as the read-back in
        // safeWatchdogMs can overwrite it.
        int err = Native.getLastError();
        if (ok) return true;
        // Native code rejected the value without writing any register, so this is reported as a
        // bad argument.
        if (err == ERROR_INVALID_PARAMETER) {
            // native 拒绝且未写入任何寄存器
            throw new IllegalArgumentException(
                    "看门狗超时 " + wdMs + "ms 超过寄存器上限 " + WATCHDOG_MAX_MS
                            + "ms, native 已拒绝且未写入任何寄存器");
        }
        // Here the write went through but with a raised value, so an exception carrying the
        // actually applied value is thrown instead of returning true.
        if (err == ERROR_WATCHDOG_BLOCKED) {
            // 请求值被抬升后写入: 读回实际下发值并报告
            Integer safeMs = safeWatchdogMs();
            throw new IllegalStateException(
                    "看门狗请求 " + wdMs + "ms 已被拓扑安全下限抬升并写入, 实际下发 "
                            + (safeMs == null ? "未知 (读回失败)" : safeMs + " ms（安全下限）")
                            + " —— 不是按请求值生效");
        }
        // Any other failure code is reported as false without an exception.
        return false;
    }

    /**
     * 设置 PDI 看门狗超时 (ms)。
     *
     * @param wdMs PDI 看门狗超时（ms），范围 0-6553（0 = 禁用，6553 = 计数寄存器上限）
     * @return 写入成功返 true；其它失败返 false
     * @throws IllegalArgumentException wdMs 超出 [0, 6553]，或 native 以 ERROR_INVALID_PARAMETER 拒绝
     * @see #setWatchdog(int)
     */
    public boolean setPdiWatchdog(int wdMs) {
        // Same range rule and error handling as setWatchdog, except that no raised-value case is
        // checked; such a code falls through to false.
        if (wdMs < 0 || wdMs > WATCHDOG_MAX_MS) {
            throw new IllegalArgumentException(
                    "PDI 看门狗超时必须在 0-" + WATCHDOG_MAX_MS
                            + "ms 范围内（0=禁用，" + WATCHDOG_MAX_MS
                            + "ms 为计数寄存器上限），收到 " + wdMs + "ms");
        }
        boolean ok = core.SetSlavePdiWatchdog(MasterIndex, SlaveNum, wdMs);
        // Captured immediately after the native call for the same reason as in setWatchdog.
        int err = Native.getLastError();
        if (ok) return true;
        if (err == ERROR_INVALID_PARAMETER) {
            // native 拒绝且未写入任何寄存器
            throw new IllegalArgumentException(
                    "PDI 看门狗超时 " + wdMs + "ms 超过寄存器上限 " + WATCHDOG_MAX_MS
                            + "ms, native 已拒绝且未写入任何寄存器");
        }
        // 其它失败不抛异常, 返 false 由调用方据返回值判定.
        return false;
    }

    /**
     * 读当前配置的看门狗时间 (wdTimePd/10); 读失败返 null.
     * 供 setWatchdog 被抬升后取实际下发值用.
     */
    private Integer safeWatchdogMs() {
        // Reuses the public config read, which already masks each field to unsigned 16 bits.
        int[] cfg = getWatchdogConfig(); // [wdDivider, wdTimePdi, wdTimePd]
        if (cfg == null) return null;
        // Integer division by 10, as the method doc describes; for example wdTimePd 1000 gives
        // 100, and 1005 also gives 100 since the remainder is dropped.
        return cfg[2] / 10;
    }

    // ==================== 状态控制 ====================

    /**
     * 设置从站状态（带超时）。
     *
     * @param state     目标 AL 状态
     * @param timeoutMs 状态转换超时（毫秒）；负值拒绝
     * @return native 返回结果
     * @throws IllegalArgumentException timeoutMs &lt; 0
     */
    public boolean setState(EcState state, int timeoutMs) {
        // Zero passes the check and is forwarded unchanged; only negative values are refused.
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("timeoutMs 必须 >= 0，收到 " + timeoutMs + "ms");
        }
        // The enum is mapped to its native value; a null state throws NullPointerException here.
        return core.SetSlaveStateWithTimeout(MasterIndex, SlaveNum, state.getValue(), timeoutMs);
    }

    public boolean setState(EcState state) {
        // Uses the 3000 ms default.
        return setState(state, DEFAULT_TIMEOUT_MS);
    }

    // ==================== DC 配置 ====================

    /**
     * 配置从站的分布式时钟。委托到 {@link DC#configureDC(DC.DcSyncMode, int, int, int)}，
     * SYNC0 (模式 3 时 SYNC1 亦然) 取 cyclePeriod。
     */
    public void configureDC(int syncType, int cyclePeriod, int cycleShift) {
        // The single period is passed as both cycle arguments of DC.configureDC, and the sync type
        // int is mapped through DcSyncMode.fromValue.
        DC().configureDC(DC.DcSyncMode.fromValue(syncType), cyclePeriod, cyclePeriod, cycleShift);
    }

    /**
     * 配置从站的分布式时钟。委托到 {@link DC#configureDC(int, int, Integer)}。
     */
    public void configureDC(int cycleTime0, int cycleTime1, Integer delayNs) {
        // delayNs is an Integer so null can be passed straight through to the DC helper.
        DC().configureDC(cycleTime0, cycleTime1, delayNs);
    }

    /**
     * 禁用从站的分布式时钟。委托到 {@link DC#disableDC()}。
     */
    public void disableDC() {
        // Both this and the rollback below go through DC(), which builds the DC helper on first
        // use.
        DC().disableDC();
    }

    /**
     * 委托到 {@link DC#rollbackFreeRunForAutoStartup()}。
     */
    public int rollbackDcFreeRunForAutoStartup() {
        return DC().rollbackFreeRunForAutoStartup();
    }

    // ==================== 其他 ====================

    @Override
    public String toString() {
        // Defaults are set before the try so a failure partway still prints; for example if
        // vendorId throws, the name already read is kept and vendor and product print as 0.
        String name = "";
        int vendor = 0;
        int product = 0;
        // Only Exception is caught here, so an Error thrown by vendorId or productId still
        // propagates; name() itself swallows everything.
        try {
            name = name();
            vendor = vendorId();
            product = productId();
        } catch (Exception ignored) {}
        // SlaveNum is formatted as a signed short, while vendor and product print as 8-digit hex.
        return String.format("Slave[%d] %s (0x%08x:0x%08x)", SlaveNum, name, vendor, product);
    }

    /**
     * 直接写输出数据
     *
     * @param data 输出数据字节数组
     * @return 是否成功
     * @deprecated 使用 {@link #slavePdo()}.{@link SlavePdo#outputs(byte[])} 代替
     */
    @Deprecated
    public boolean writeOutput(byte[] data) {
        // Goes through the cached SlavePdo handle, so this deprecated path behaves the same as
        // calling slavePdo().outputs directly.
        return slavePdo().outputs(data);
    }

    /**
     * 获取从站身份信息
     *
     * @return int[4] = {vendorId, productCode, revisionNo, serialNo}；失败返回 null
     */
    public int[] getSlaveIdentity() {
        // A fresh struct is filled by native code; the four values are returned as signed ints
        // with no masking.
        CalnovexCore.SlaveIdentity id = new CalnovexCore.SlaveIdentity();
        if (!core.GetSlaveIdentity(MasterIndex, SlaveNum, id)) return null;
        // Order is vendor, product, revision, serial, matching the javadoc; callers index the
        // array by that order.
        return new int[] {
            id.VendorId, id.ProductCode, id.RevisionNo, id.SerialNo
        };
    }

    /**
     * 核对从站身份
     *
     * @param expectedVendorId    期望厂商号
     * @param expectedProductCode 期望产品码
     * @param expectedRevision    期望修订版本号
     * @param expectedSerial      期望序列号
     * @param checkRevision       是否校验修订版本
     * @param checkSerial         是否校验序列号
     * @return native 核对结果
     */
    public boolean verifySlaveIdentity(int expectedVendorId, int expectedProductCode, int expectedRevision,
                                       int expectedSerial, boolean checkRevision, boolean checkSerial) {
        // Expected values go into an identity struct, and the two flags tell native code whether
        // revision and serial are compared.
        CalnovexCore.SlaveIdentity expected = new CalnovexCore.SlaveIdentity();
        expected.VendorId = expectedVendorId;
        expected.ProductCode = expectedProductCode;
        expected.RevisionNo = expectedRevision;
        expected.SerialNo = expectedSerial;
        return core.VerifySlaveIdentity(MasterIndex, SlaveNum, expected, checkRevision, checkSerial);
    }

    // ---- ESM 状态超时 ----

    /** 读取 ESM 各状态超时（ms），字段顺序：ip/ps/so/os/sp/pi/bi/ib；失败返回 null */
    public int[] getEsmTimeouts() {
        // Native code fills the struct; a false result gives null rather than a partly filled
        // array.
        CalnovexCore.EsmTimeouts t = new CalnovexCore.EsmTimeouts();
        if (!core.GetSlaveEsmTimeouts(MasterIndex, SlaveNum, t)) return null;
        // The array follows the struct field order IP, PS, SO, OS, SP, PI, BI, IB, the same order
        // setEsmTimeouts takes its arguments in.
        return new int[] { t.IP, t.PS, t.SO, t.OS, t.SP, t.PI, t.BI, t.IB };
    }

    /**
     * 下发 ESM 各状态超时（ms，字段顺序：ip/ps/so/os/sp/pi/bi/ib）。
     *
     * @return 是否成功
     * @throws IllegalArgumentException 任一超时 &lt; 0
     */
    public boolean setEsmTimeouts(int ip, int ps, int so, int os, int sp, int pi, int bi, int ib) {
        // All eight values are checked before any struct is built, so a single negative value
        // means nothing is sent; the first negative one in ip-to-ib order is named in the message.
        int[] all = { ip, ps, so, os, sp, pi, bi, ib };
        String[] names = { "ip", "ps", "so", "os", "sp", "pi", "bi", "ib" };
        for (int i = 0; i < all.length; i++) {
            if (all[i] < 0) {
                throw new IllegalArgumentException("ESM 超时 " + names[i] + " 必须 >= 0 ms，收到 " + all[i]);
            }
        }
        // Values are copied field by field into a new struct; no upper limit is checked in Java.
        CalnovexCore.EsmTimeouts t = new CalnovexCore.EsmTimeouts();
        t.IP = ip; t.PS = ps; t.SO = so; t.OS = os; t.SP = sp; t.PI = pi; t.BI = bi; t.IB = ib;
        return core.SetSlaveEsmTimeouts(MasterIndex, SlaveNum, t);
    }

    // ---- OP-only 标记 ----

    /** 读取从站的 OP-only 标记。 */
    public boolean getOpOnlyFlag() {
        // The remaining flag methods pass straight to native code and return its result without
        // fallback.
        return core.GetSlaveOpOnlyFlag(MasterIndex, SlaveNum);
    }

    // ---- ESM 错误应答 ----

    /**
     * 下发 ESM 错误应答。
     *
     * @param enable 透传给 native 的开关
     */
    public boolean setErrorAck(boolean enable) {
        return core.SetSlaveErrorAck(MasterIndex, SlaveNum, enable);
    }

    // ---- 设备仿真标记 ----

    /**
     * 是否为设备仿真模式从站。
     */
    public boolean getDeviceEmulationFlag() {
        return core.GetSlaveDeviceEmulationFlag(MasterIndex, SlaveNum);
    }

    /** 读取"需要重新下发启动配置"标记。 */
    public boolean getNeedsStartupReconfig() {
        // Read together with clearNeedsStartupReconfig: the flag stays set in native code until
        // the clear call.
        return core.GetSlaveNeedsStartupReconfig(MasterIndex, SlaveNum);
    }

    /** 清除"需要重新下发启动配置"标记。 */
    public void clearNeedsStartupReconfig() {
        core.ClearSlaveNeedsStartupReconfig(MasterIndex, SlaveNum);
    }

    // ---- 按 ESI 自动配置 SM ----

    /**
     * 按 ESI 的 PDO Assignment 自动配置 SM（native AutoConfigureSM）。
     *
     * <p>native 返回负值或 0（未配置任何 SM）都判定为失败，返回 false。
     *
     * @return 配置了至少一个 SM 返回 true；否则 false
     */
    public boolean configureFromEsi() {
        try {
            // Dispatched through the generic CalnovexCoreInvoke entry with a fixed numeric
            // selector and zero extra arguments; the result is read as the number of SyncManagers
            // configured.
            int n = core.CalnovexCoreInvoke(MasterIndex, 1146246181, SlaveNum, 0, 0);
            // A negative return means the native step itself failed and is logged as such.
            if (n < 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "configureFromEsi: 从站 " + SlaveNum + " native 配置失败, 返回码 "
                                + n + " (AutoConfigureSM 未成功执行), 判定失败");
                return false;
            }
            // Zero is split out from the negative case so the log can name the likely cause, no
            // PDO Assignment start-up parameters for this slave.
            if (n == 0) {
                // 0 表示未配置任何 SM, 不算成功
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "configureFromEsi: 从站 " + SlaveNum
                                + " 未配置任何 SM (返回 0): 该从站无 PDO Assignment 启动参数"
                                + " (ESI 未加载/未匹配, 或 ESI 未声明 PDO), 判定失败");
                return false;
            }
            // Any positive count, even 1, counts as success.
            return true;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "configureFromEsi: 从站 " + SlaveNum + " 调用异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * {@link #configureFromEsi()} 的别名。
     */
    public boolean configByEsi() {
        // Same result and logging as configureFromEsi, since it only delegates.
        return configureFromEsi();
    }
}
