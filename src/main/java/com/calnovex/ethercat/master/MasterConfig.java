package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.internal.Structures;
import com.calnovex.ethercat.logging.LogManager;
import com.sun.jna.Pointer;

/**
 * EtherCAT 主站参数配置视图。
 *
 * <p>getter 直接读取 native 状态结构 (EcState) 中的字段或调用 native 接口,
 * setter 直接写入 native 状态结构或转发 native 接口, Java 侧不保存影子值
 * (漂移补偿开关除外)。
 *
 * <p>主站释放或正在关闭后, 访问 native 的 getter/setter 抛 {@link IllegalStateException}。
 */
public class MasterConfig {
    private final short masterIndex;
    private final CalnovexCore core;
    private final EtherCATMaster master;

    /** 漂移补偿开关没有 native 读取入口, 用本类字段记录最近一次设置的值。 */
    private boolean driftCompensationEnabled = false;

    /** EcState 结构中各配置字段的字节偏移, 类加载时按字段名查得。 */
    private static final int loopCycleOffset                 = Structures.EcState.offsetOf("LoopCycle");
    /**
     * Each offset must be paired with an accessor of the field's native width: getByte/setByte for
     * byte fields, getShort/setShort for uint16, getInt/setInt for int. If a field's native type
     * changes, its accessors here must change too.
     */
    private static final int adaptiveTimeoutOffset           = Structures.EcState.offsetOf("adaptive_timeout_enabled");
    private static final int overlappingGroupsOffset         = Structures.EcState.offsetOf("overlapping_groups");
    private static final int packedModeOffset                = Structures.EcState.offsetOf("packed_mode");
    private static final int frameHighPriorityOffset         = Structures.EcState.offsetOf("frame_high_priority");
    private static final int vlanIdOffset                    = Structures.EcState.offsetOf("vlan_id");
    private static final int vlanPriorityOffset              = Structures.EcState.offsetOf("vlan_priority");
    private static final int timeoutInitToPreOpOffset        = Structures.EcState.offsetOf("timeout_init_to_preop");
    private static final int timeoutPreOpToSafeOpOffset      = Structures.EcState.offsetOf("timeout_preop_to_safeop");
    private static final int timeoutSafeOpToOpOffset         = Structures.EcState.offsetOf("timeout_safeop_to_op");
    private static final int processDataWatchdogOffset       = Structures.EcState.offsetOf("wd_pd_timeout_ms");
    private static final int pdiWatchdogOffset               = Structures.EcState.offsetOf("wd_pdi_timeout_ms");
    private static final int filterThresholdOffset           = Structures.EcState.offsetOf("filter_threshold");
    private static final int frameRepeatCountOffset          = Structures.EcState.offsetOf("frame_repeat_count");

    private MailboxConfig mailbox;

    /**
     * @param master 所属主站, 用于判断主站是否已释放或正在关闭
     * @param masterIndex 归属主站编号
     */
    MasterConfig(EtherCATMaster master, short masterIndex) {
        // The master is kept only to ask whether it is released or closing.
        this.master = master;
        this.masterIndex = masterIndex;
        // Every instance shares the same native core singleton and picks the master by
        // masterIndex.
        this.core = CalnovexCore.INSTANCE;
    }

    /**
     * 主站已释放或正在关闭时抛 {@link IllegalStateException}。
     */
    private void ensureNotReleased() {
        if (master.isDisposedOrClosing()) {
            throw new IllegalStateException("EtherCAT 主站已释放, 禁止访问主站配置 (主站编号: " + masterIndex + ")");
        }
    }

    /**
     * 写路径: 校验主站可用并返回 live 状态指针。
     * 指针不可用时记录错误日志并抛 IllegalStateException。
     */
    private Pointer requireLiveState(String opName) {
        // The release check runs first. A released master then reports the "released" message
        // rather than the pointer-unavailable one.
        ensureNotReleased();
        Pointer st = liveState();
        if (st == null) {
            // The failure is both logged and thrown, so it is recorded even if the caller swallows
            // the exception.
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[配置] 写入 " + opName + " 失败: 主站 " + masterIndex +
                " live 状态指针不可用 (主站未初始化或正在关闭), 配置未生效");
            throw new IllegalStateException(
                "写入 " + opName + " 失败: 主站 " + masterIndex +
                " live 状态指针不可用 (主站未初始化或正在关闭), 配置未生效");
        }
        return st;
    }

    /**
     * 主站状态缓存指针 (读路径用)。每次都重新向 native 获取, 不缓存。
     *
     * @return Pointer 指向 EcState native struct; 不可用时返回 null
     */
    private Pointer cachedState() {
        // Reads use the cache pointer and writes use the live pointer, from different native
        // calls. This code does not guarantee that a getter sees a value that was just set.
        Pointer p = core.GetMasterStateCache(masterIndex);
        // Native may hand back either Java null or Pointer.NULL. Both become null here, so callers
        // test a single case.
        return (p != null && p != Pointer.NULL) ? p : null;
    }

    /**
     * 主站 live 状态指针 (写路径用)。每次都重新向 native 获取, 不缓存。
     *
     * @return Pointer 指向 EcState native struct; 不可用时返回 null
     */
    private Pointer liveState() {
        Pointer p = core.GetMasterState(masterIndex);
        return (p != null && p != Pointer.NULL) ? p : null;
    }

    // -------------------------------------------------------------------
    //   loopCycle —— 读状态缓存, 写走 native 接口
    // -------------------------------------------------------------------

    /**
     * 主循环周期, 从状态缓存读取。
     *
     * @return 当前主循环周期; 状态缓存不可用时返回 0
     */
    public int loopCycle() {
        ensureNotReleased();
        Pointer st = cachedState();
        // A fallback of 0 cannot be told apart from a stored 0.
        return (st != null) ? st.getInt(loopCycleOffset) : 0;
    }

    /**
     * 修改主循环周期, 直接转发 native, 不做校验。
     *
     * @param ms 主循环周期
     */
    public void loopCycle(int ms) {
        ensureNotReleased();
        // Unlike most fields, the setter goes through a native function while the getter reads
        // LoopCycle from the cache. No range check is made on ms.
        core.SetMasterLoopCycleTime(masterIndex, ms);
    }

    // -------------------------------------------------------------------
    //   highResolutionTimer —— native 接口不区分主站
    // -------------------------------------------------------------------

    /**
     * 高精度定时器开关。
     *
     * @return true=启用高精度定时器
     */
    public boolean highResolutionTimer() {
        ensureNotReleased();
        return core.GetHighResolutionTimer() != 0;
    }

    /**
     * 开关高精度定时器, 直接转发 native。
     *
     * @param on true=启用高精度定时器; false=禁用
     */
    public void highResolutionTimer(boolean on) {
        ensureNotReleased();
        // No master index is passed, so this switch is not specific to this master.
        core.SetHighResolutionTimer(on ? 1 : 0);
    }

    /**
     * 时序模式。native 返回的整数值原样透传, 不做合法模式校验。
     */
    public int timingMode() {
        ensureNotReleased();
        return core.GetTimingMode(masterIndex);
    }

    // -------------------------------------------------------------------
    //   frameHighPriority —— EcState 字节字段
    // -------------------------------------------------------------------

    /**
     * 帧高优先级开关。
     *
     * @return true=高优先级; 状态缓存不可用时返回 false
     */
    public boolean frameHighPriority() {
        ensureNotReleased();
        Pointer st = cachedState();
        // Any non-zero byte reads as true. The setter writes only 0 or 1.
        return (st != null) && st.getByte(frameHighPriorityOffset) != 0;
    }

    /**
     * 修改帧高优先级开关, 写入 live 状态。
     *
     * @param on true=高优先级
     */
    public void frameHighPriority(boolean on) {
        // requireLiveState already performs the release check, so boolean setters need no separate
        // ensureNotReleased call.
        requireLiveState("帧高优先级").setByte(frameHighPriorityOffset, (byte) (on ? 1 : 0));
    }

    // -------------------------------------------------------------------
    //   useUdp —— native 接口
    // -------------------------------------------------------------------

    /**
     * 当前是否使用 UDP 模式。
     *
     * @return true=UDP 模式
     */
    public boolean useUdp() {
        ensureNotReleased();
        return core.GetUdpMode(masterIndex);
    }

    /**
     * 开关 UDP 模式, 直接转发 native。
     *
     * @param udp true=UDP 模式; false=标准链路
     * @return native 返回的布尔值
     */
    public boolean useUdp(boolean udp) {
        ensureNotReleased();
        // The native result is returned as is. The caller must check it to know whether the mode
        // changed.
        return core.SetUdpMode(masterIndex, udp);
    }

    /**
     * 查询本主站是否可用 UDP 模式。
     *
     * @return true=可用
     */
    public boolean isUdpAvailable() {
        ensureNotReleased();
        return core.IsUdpAvailable(masterIndex);
    }

    // -------------------------------------------------------------------
    //   vlanId / vlanPriority —— EcState 字段
    // -------------------------------------------------------------------

    /**
     * EtherCAT VLAN ID (0-4095)。
     *
     * @return VLAN ID; 状态缓存不可用时返回 0
     */
    public int vlanId() {
        ensureNotReleased();
        Pointer st = cachedState();
        // getShort is signed, so the mask reads the field as unsigned: a stored 0xFFFF gives 65535
        // rather than -1.
        return (st != null) ? (st.getShort(vlanIdOffset) & 0xFFFF) : 0;
    }

    /**
     * 修改 EtherCAT VLAN ID。
     *
     * @param vid VLAN ID (0-4095)
     * @throws IllegalArgumentException 当 vid 越界
     */
    public void vlanId(int vid) {
        // Arguments are validated before requireLiveState. A bad value therefore throws
        // IllegalArgumentException and writes nothing, even on a released master.
        if (vid < 0 || vid > 4095) {
            throw new IllegalArgumentException("VLAN ID 必须在 0-4095 范围内");
        }
        // vid is already within 0-4095, so the short cast keeps the value exactly.
        requireLiveState("VLAN ID").setShort(vlanIdOffset, (short) vid);
    }

    /**
     * EtherCAT VLAN 优先级 (0-7)。
     *
     * @return VLAN 优先级; 状态缓存不可用时返回 0
     */
    public int vlanPriority() {
        ensureNotReleased();
        Pointer st = cachedState();
        // The mask makes the byte unsigned. Valid settings are only 0-7, so they read back
        // unchanged.
        return (st != null) ? (st.getByte(vlanPriorityOffset) & 0xFF) : 0;
    }

    /**
     * 修改 EtherCAT VLAN 优先级。
     *
     * @param pri VLAN 优先级 (0-7)
     * @throws IllegalArgumentException 当 pri 越界
     */
    public void vlanPriority(int pri) {
        if (pri < 0 || pri > 7) {
            throw new IllegalArgumentException("VLAN 优先级必须在 0-7 范围内");
        }
        // pri is already within 0-7, so it fits in a byte without change.
        requireLiveState("VLAN 优先级").setByte(vlanPriorityOffset, (byte) pri);
    }

    // -------------------------------------------------------------------
    //   overlappingGroups —— EcState 字节字段
    // -------------------------------------------------------------------

    /**
     * 重叠组模式开关。
     *
     * @return true=重叠组有效; 状态缓存不可用时返回 false
     */
    public boolean overlappingGroups() {
        ensureNotReleased();
        Pointer st = cachedState();
        return (st != null) && st.getByte(overlappingGroupsOffset) != 0;
    }

    /**
     * 修改重叠组模式。
     *
     * @param on true=重叠组有效
     */
    public void overlappingGroups(boolean on) {
        requireLiveState("重叠组模式").setByte(overlappingGroupsOffset, (byte) (on ? 1 : 0));
    }

    // -------------------------------------------------------------------
    //   packedMode —— EcState 字节字段
    // -------------------------------------------------------------------

    /**
     * Packed PDO 映射模式。native 字段为 byte, 任何非 0 视为 true。
     *
     * @return true=当前为 Packed PDO 映射模式; 状态缓存不可用时返回 false
     */
    public boolean packedMode() {
        ensureNotReleased();
        Pointer st = cachedState();
        return (st != null) && st.getByte(packedModeOffset) != 0;
    }

    /**
     * 修改 Packed PDO 映射模式。
     *
     * @param on true=Packed PDO 映射模式
     */
    public void packedMode(boolean on) {
        requireLiveState("Packed PDO 映射模式").setByte(packedModeOffset, (byte) (on ? 1 : 0));
    }

    // -------------------------------------------------------------------
    //   filterThreshold —— EcState int 字段
    // -------------------------------------------------------------------

    /**
     * 判断滤波阈值。
     *
     * @return 滤波阈值; 状态缓存不可用时返回 3
     */
    public int filterThreshold() {
        ensureNotReleased();
        Pointer st = cachedState();
        // Each field has its own fallback when the cache is missing: 3 here, 1 for repeat count,
        // 100 for the process-data watchdog, 0 for VLAN and the PDI watchdog.
        return (st != null) ? st.getInt(filterThresholdOffset) : 3;
    }

    /**
     * 修改判断滤波阈值。
     *
     * @param count 滤波阈值 (≥ 0)
     * @throws IllegalArgumentException 当 count < 0
     */
    public void filterThreshold(int count) {
        if (count < 0) throw new IllegalArgumentException("判断滤波阈值不能为负: " + count);
        // Zero is accepted; only negative counts are rejected.
        requireLiveState("判断滤波阈值").setInt(filterThresholdOffset, count);
    }

    // -------------------------------------------------------------------
    //   frameRepeatCount —— EcState 字节字段, 范围 1-3
    // -------------------------------------------------------------------

    /**
     * 帧重复发送次数 (1-3)。
     *
     * @return 重复发送次数; 状态缓存不可用时返回 1
     */
    public int frameRepeatCount() {
        ensureNotReleased();
        Pointer st = cachedState();
        // The byte is masked to 0-255 before being returned. Valid settings written here are only
        // 1-3.
        return (st != null) ? (st.getByte(frameRepeatCountOffset) & 0xFF) : 1;
    }

    /**
     * 修改帧重复发送次数。
     *
     * @param count 重复发送次数 (1-3)
     * @throws IllegalArgumentException 当 count 不在 1-3 范围
     */
    public void frameRepeatCount(int count) {
        if (count < 1 || count > 3) {
            throw new IllegalArgumentException("帧重复次数必须在 1-3 范围内");
        }
        // count is 1-3 after the check and is stored as a single byte.
        requireLiveState("帧重复发送次数").setByte(frameRepeatCountOffset, (byte) count);
    }

    // -------------------------------------------------------------------
    //   mutexProtection —— native 接口
    // -------------------------------------------------------------------

    /**
     * 互斥锁保护开关, 直接读取 native。
     *
     * @return true=已启用互斥锁保护
     */
    public boolean mutexProtection() {
        ensureNotReleased();
        return core.GetMutexProtection(masterIndex);
    }

    /**
     * 修改互斥锁保护开关, 直接转发 native。
     *
     * @param use true=启用互斥锁保护
     */
    public void mutexProtection(boolean use) {
        ensureNotReleased();
        core.SetMutexProtection(masterIndex, use);
    }

    // -------------------------------------------------------------------
    //   processDataWatchdogMs —— EcState uint16 字段
    // -------------------------------------------------------------------

    /**
     * 过程数据看门狗超时 (ms)。
     *
     * @return 看门狗超时; 状态缓存不可用时返回 100
     */
    public int processDataWatchdogMs() {
        ensureNotReleased();
        Pointer st = cachedState();
        // The mask keeps this uint16 field non-negative. For example, a raw 0x8000 reads as 32768,
        // not -32768.
        return (st != null) ? (st.getShort(processDataWatchdogOffset) & 0xFFFF) : 100;
    }

    /**
     * 修改过程数据看门狗超时 (ms), 写入 live 状态。
     *
     * @param ms 看门狗超时 (0-6553)
     * @throws IllegalArgumentException 当 ms 越界
     */
    public void processDataWatchdogMs(int ms) {
        if (ms < 0 || ms > 6553) {
            throw new IllegalArgumentException(
                "过程数据看门狗超时必须在 0-6553ms 范围内: " + ms);
        }
        // The range check runs first, so the short cast never wraps. 6553 fits in 16 bits with the
        // sign bit clear.
        requireLiveState("过程数据看门狗超时").setShort(processDataWatchdogOffset, (short) ms);
    }

    // -------------------------------------------------------------------
    //   pdiWatchdogMs —— EcState uint16 字段
    // -------------------------------------------------------------------

    /**
     * PDI 看门狗超时 (ms)。
     *
     * @return 看门狗超时; 状态缓存不可用时返回 0
     */
    public int pdiWatchdogMs() {
        ensureNotReleased();
        Pointer st = cachedState();
        return (st != null) ? (st.getShort(pdiWatchdogOffset) & 0xFFFF) : 0;
    }

    /**
     * 修改 PDI 看门狗超时 (ms), 写入 live 状态。
     *
     * @param ms 看门狗超时 (0-6553)
     * @throws IllegalArgumentException 当 ms 越界
     */
    public void pdiWatchdogMs(int ms) {
        // Same 0-6553 range as the process-data watchdog; the check must stay ahead of the short
        // cast.
        if (ms < 0 || ms > 6553) {
            throw new IllegalArgumentException(
                "PDI 看门狗超时必须在 0-6553ms 范围内: " + ms);
        }
        requireLiveState("PDI 看门狗超时").setShort(pdiWatchdogOffset, (short) ms);
    }

    // -------------------------------------------------------------------
    //   状态迁移超时与自适应超时 —— EcState 字段
    // -------------------------------------------------------------------

    /**
     * Init → PreOp 状态迁移超时。
     * 状态缓存不可用时返回 {@link EtherCATTypes.EsmTimeouts#initToPreOp()}。
     */
    public int timeoutInitToPreOp() {
        ensureNotReleased();
        Pointer st = cachedState();
        return (st != null) ? st.getInt(timeoutInitToPreOpOffset) : EtherCATTypes.EsmTimeouts.initToPreOp();
    }

    /**
     * 修改 Init → PreOp 状态迁移超时。
     *
     * @throws IllegalArgumentException 当 value < 0
     */
    public void timeoutInitToPreOp(int value) {
        if (value < 0) throw new IllegalArgumentException("Init→PreOp 超时不能为负: " + value);
        // Zero is accepted and no upper bound is enforced. The value is stored as a native int as
        // given.
        requireLiveState("Init→PreOp 超时").setInt(timeoutInitToPreOpOffset, value);
    }

    /**
     * PreOp → SafeOp 状态迁移超时。
     * 状态缓存不可用时返回 {@link EtherCATTypes.EsmTimeouts#preOpToSafeOp()}。
     */
    public int timeoutPreOpToSafeOp() {
        ensureNotReleased();
        Pointer st = cachedState();
        return (st != null) ? st.getInt(timeoutPreOpToSafeOpOffset) : EtherCATTypes.EsmTimeouts.preOpToSafeOp();
    }
    /**
     * 修改 PreOp → SafeOp 状态迁移超时。
     *
     * @throws IllegalArgumentException 当 value < 0
     */
    public void timeoutPreOpToSafeOp(int value) {
        if (value < 0) throw new IllegalArgumentException("PreOp→SafeOp 超时不能为负: " + value);
        requireLiveState("PreOp→SafeOp 超时").setInt(timeoutPreOpToSafeOpOffset, value);
    }

    /**
     * SafeOp → OP 状态迁移超时。
     * 状态缓存不可用时返回 {@link EtherCATTypes.EsmTimeouts#safeOpToOp()}。
     */
    public int timeoutSafeOpToOp() {
        ensureNotReleased();
        Pointer st = cachedState();
        return (st != null) ? st.getInt(timeoutSafeOpToOpOffset) : EtherCATTypes.EsmTimeouts.safeOpToOp();
    }
    /**
     * 修改 SafeOp → OP 状态迁移超时。
     *
     * @throws IllegalArgumentException 当 value < 0
     */
    public void timeoutSafeOpToOp(int value) {
        if (value < 0) throw new IllegalArgumentException("SafeOp→OP 超时不能为负: " + value);
        requireLiveState("SafeOp→OP 超时").setInt(timeoutSafeOpToOpOffset, value);
    }

    /** 自适应超时开关; 状态缓存不可用时返回 false。 */
    public boolean adaptiveTimeoutEnabled() {
        ensureNotReleased();
        Pointer st = cachedState();
        return (st != null) && st.getByte(adaptiveTimeoutOffset) != 0;
    }
    /** 修改自适应超时开关, 写入 live 状态。 */
    public void adaptiveTimeoutEnabled(boolean enabled) {
        requireLiveState("自适应超时开关").setByte(adaptiveTimeoutOffset, (byte) (enabled ? 1 : 0));
    }

    // -------------------------------------------------------------------
    //   driftCompensation —— native 接口, 开关状态由本类记录
    // -------------------------------------------------------------------

    /**
     * 是否启用 DC 时钟漂移补偿。返回本类最近一次成功设置的值, 不访问 native。
     */
    public boolean driftCompensation() {
        // This getter skips ensureNotReleased, so it still works after release. toString reads the
        // field directly for the same reason.
        return driftCompensationEnabled;
    }

    /**
     * 启用/禁用 DC 时钟漂移补偿, 以固定参数 (1000, 32) 调用 native。
     *
     * @param on true=启用 DC 漂移补偿; false=禁用
     */
    public void driftCompensation(boolean on) {
        ensureNotReleased();
        core.EnableDriftCompensation(masterIndex, on, 1000, 32);
        // The field is updated only after the native call returns. If that call throws, the
        // recorded value stays as it was.
        driftCompensationEnabled = on;
    }

    // -------------------------------------------------------------------
    //   scanRevisionMatch —— 当前不支持下发
    // -------------------------------------------------------------------

    /**
     * 扫描 RevisionID 匹配模式。
     *
     * <p>本 getter 永远返回 {@link RevisionMatch#IGNORE_REVISION}。setter 抛
     * {@link UnsupportedOperationException}, 让调用方显式知道传入值未生效。
     */
    public RevisionMatch scanRevisionMatch() {
        // Fixed value that mirrors how scanning runs. The setter never changes it.
        return RevisionMatch.IGNORE_REVISION;
    }

    /**
     * 不受支持: 扫描 RevisionID 匹配模式在 native 无下发入口。
     *
     * @param mode 匹配模式 (被忽略)
     * @throws UnsupportedOperationException 永远抛出
     */
    public void scanRevisionMatch(RevisionMatch mode) {
        // Always throws, so callers cannot assume a requested mode was applied.
        throw new UnsupportedOperationException(
            "该项当前不支持: 扫描 RevisionID 匹配模式在 native 无下发入口 (native 扫描 API 不接受匹配模式, 仅提供比较原语 EcEni_MatchSlaveIdentity)。当前扫描恒按 IgnoreRevision (仅匹配 VendorID + ProductID) 执行, 传入值未生效");
    }

    /**
     * 邮箱通讯参数, 首次访问时创建。
     */
    public MailboxConfig mailboxConfig() {
        // MailboxConfig holds no state of its own, so any instance behaves the same. One is
        // created and then reused.
        if (mailbox == null) {
            mailbox = new MailboxConfig();
        }
        return mailbox;
    }

    // -------------------------------------------------------------------
    //   mailbox 超时 + 重试 —— 当前不支持下发
    // -------------------------------------------------------------------

    /**
     * EtherCAT 主站邮箱通讯参数。
     *
     * <p>全部设置当前不受支持: getter 返回固定默认值, setter 永远抛
     * {@link UnsupportedOperationException}。
     */
    public class MailboxConfig {
        /** 邮箱超时默认值 (毫秒) */
        private static final int DEFAULT_TIMEOUT_MS = 5000;
        /** 邮箱重试默认值 */
        private static final int DEFAULT_RETRIES = 3;

        /** 邮箱超时 (ms)。固定返回默认值 5000。 */
        public int mailboxTimeout() { return DEFAULT_TIMEOUT_MS; }

        /**
         * 不受支持: 邮箱超时无 native 下发入口。调用抛 {@link UnsupportedOperationException}。
         */
        public void mailboxTimeout(int ms) {
            // The message includes the rejected value to make ignored calls visible.
            throw new UnsupportedOperationException(
                "该项当前不支持: 邮箱超时在 Java SDK 无 native 下发入口, 传入值未生效: " + ms + "ms");
        }

        /** 邮箱重试次数。固定返回默认值 3。 */
        public int mailboxRetries() { return DEFAULT_RETRIES; }

        /**
         * 不受支持: 邮箱重试次数无 native 下发入口。调用抛 {@link UnsupportedOperationException}。
         */
        public void mailboxRetries(int retries) {
            throw new UnsupportedOperationException(
                "该项当前不支持: 邮箱重试次数在 Java SDK 无 native 下发入口, 传入值未生效: " + retries);
        }

        @Override
        public String toString() {
            // Both numbers are constants, so this never touches native state and cannot throw.
            return "MailboxConfig[timeout=" + mailboxTimeout() + "ms, retries=" + mailboxRetries() + "]";
        }
    }

    /**
     * {@link MasterConfig#scanRevisionMatch(RevisionMatch)} 的取值。
     */
    public enum RevisionMatch {
        /**
         * fromValue maps numbers back by these values, so each constant needs a distinct number.
         */
        EXACT(0),
        COMPATIBLE_HIGHER(1),
        /** 只匹配 VendorID + ProductID, 忽略 RevisionID */
        IGNORE_REVISION(2);

        private final int value;
        RevisionMatch(int v) { this.value = v; }
        public int getValue() { return value; }
        /** 未知值返回 {@link #IGNORE_REVISION}。 */
        public static RevisionMatch fromValue(int v) {
            for (RevisionMatch m : values()) {
                if (m.value == v) return m;
            }
            // Unknown codes fall back to IGNORE_REVISION, the mode scanning actually uses. For
            // example, fromValue(7) returns IGNORE_REVISION.
            return IGNORE_REVISION;
        }
    }

    /**
     * @return "MasterConfig[master=N, udp=..., ...]" 单行字符串表示
     */
    @Override
    public String toString() {
        // 主站已释放或正在关闭时 getter 抛 IllegalStateException, 此时返回简短描述
        try {
            // useUdp and the watchdog getters may throw IllegalStateException. Drift compensation
            // is read from the field because its getter never does.
            return "MasterConfig[master=" + masterIndex +
                   ", udp=" + useUdp() +
                   ", mutex=" + mutexProtection() +
                   ", driftComp=" + driftCompensationEnabled +
                   ", wdPd=" + processDataWatchdogMs() + "ms" +
                   ", wdPdi=" + pdiWatchdogMs() + "ms" +
                   "]";
        } catch (IllegalStateException e) {
            // Only the index is shown here, since every native-backed getter would throw.
            return "MasterConfig[master=" + masterIndex + ", 主站不可用 (已释放/正在关闭)]";
        }
    }
}
