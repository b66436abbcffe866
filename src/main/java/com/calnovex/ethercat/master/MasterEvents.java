/*
 * Gathers the event subscribers of one EtherCAT master and passes on the events that reach it from
 * native callbacks, from parsed DC log lines and from its own diagnostics poll.
 * initializeCallbacks registers the native callbacks once, statically. Each callback finds its
 * master in an index-keyed static registry, then calls that instance's handle/notify methods.
 * Those methods dispatch to copy-on-write listener lists and, for slave-scoped events, to the
 * slave's own SlaveEvents. Slave offline/online discovery goes through an offline registry of
 * immutable records, and a record decides whether an offline event was announced and so whether
 * the later online event is sent. WKC-shortage and NIC-link subscriptions start a one-second
 * daemon poll that reports only changes, and the poll stops itself once those listeners are gone
 * or the master is disposed.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EcatSlaveDiag;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.slave.Slave;
import com.calnovex.ethercat.slave.SlaveEvents;
import com.calnovex.ethercat.slave.SoE;
import com.calnovex.ethercat.statics.StaticOther;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 主站事件订阅门面, 由 {@link EtherCATMaster#events()} 访问。
 *
 * <p>订阅方法内置主站存活守卫与空/重复去重 (见 {@link #ensureMasterAlive()} /
 * {@link #addUnique(List, Object)}); {@code removeXxxListener} 不入守卫。
 * 派发时逐订阅者 try-catch, 单个订阅者异常不影响其他订阅者与事件源。</p>
 * <p>本类同时维护从站离线登记与原因分类、WKC / NIC 链路诊断轮询、DC 事件日志行转发,
 * 以及按 {@code MasterIndex} 的跨主站 static 注册表与 native 回调的注册/注销。</p>
 */
public class MasterEvents {

    /**
     * The owning master. It is read for the disposal guard, for the slave list that routes
     * slave-scoped events, and for the index and NIC names the diagnostics poll uses.
     */
    private final EtherCATMaster master;

    // 主站级离线登记: slaveIndex -> {原因, 是否已对外投送离线事件}。
    // 快照不可变: 原因细化 (仅 Unknown→具体) 与补投一律经 replace 换新快照完成。
    private final java.util.concurrent.ConcurrentHashMap<Integer, OfflineRecord> offlineRecords =
            new java.util.concurrent.ConcurrentHashMap<Integer, OfflineRecord>();

    // 离线登记值快照: reason = 离线原因, confirmed = 该次登记的离线事件是否已对外投送
    // (true=已投, 上线时投递上线事件; false=仅 disputed 未投, 上线时静默清除)。
    private static final class OfflineRecord {
        /**
         * Only refineOfflineReason replaces a reason, and only while it is Unknown. Only
         * confirmPendingOffline flips confirmed from false to true. Either way the whole record is
         * replaced, never mutated.
         */
        final SlaveOfflineReason reason;
        final boolean confirmed;   // 该次登记的离线事件是否已对外投送

        OfflineRecord(SlaveOfflineReason reason, boolean confirmed) {
            this.reason = reason;
            this.confirmed = confirmed;
        }
    }

    // ===== 事件监听器列表 =====
    // CopyOnWriteArrayList: add/remove 与派发并发时遍历安全。

    private final List<ProcessDataCyclicSyncListener> processDataCyclicSyncListeners =
            new CopyOnWriteArrayList<ProcessDataCyclicSyncListener>();

    private final List<StateChangedListener> stateChangedListeners =
            new CopyOnWriteArrayList<StateChangedListener>();

    private final List<SlaveStateChangedListener> slaveStateChangedListeners =
            new CopyOnWriteArrayList<SlaveStateChangedListener>();

    private final List<EmergencyEventListener> emergencyEventListeners =
            new CopyOnWriteArrayList<EmergencyEventListener>();

    // 从站离线 / 上线
    private final List<SlaveOfflineListener> slaveOfflineListeners =
            new CopyOnWriteArrayList<SlaveOfflineListener>();
    /**
     * These listeners fire only when the removed offline record was confirmed, so a subscriber
     * never gets an online event without a prior offline event for the same registration.
     */
    private final List<SlaveOnlineListener> slaveOnlineListeners =
            new CopyOnWriteArrayList<SlaveOnlineListener>();

    // 离线争议 (掉站标记与证据矛盾, 未投递离线事件)
    private final List<SlaveOfflineDisputedListener> slaveOfflineDisputedListeners =
            new CopyOnWriteArrayList<SlaveOfflineDisputedListener>();

    private final List<PDOFrameLossListener> pdoFrameLossListeners =
            new CopyOnWriteArrayList<PDOFrameLossListener>();
    private final List<DCSyncLostListener> dcSyncLostListeners =
            new CopyOnWriteArrayList<DCSyncLostListener>();

    // 冗余模式切换 / 身份不匹配 / 端口链路
    private final List<RedundancyModeChangedListener> redundancyModeChangedListeners =
            new CopyOnWriteArrayList<RedundancyModeChangedListener>();
    private final List<SlaveIdentityMismatchListener> slaveIdentityMismatchListeners =
            new CopyOnWriteArrayList<SlaveIdentityMismatchListener>();
    private final List<SlavePortLinkChangedListener> slavePortLinkChangedListeners =
            new CopyOnWriteArrayList<SlavePortLinkChangedListener>();

    // 详细离线事件 (含原因分类/PD 过程数据贡献/时间戳)
    private final List<SlaveOfflineDetailedListener> slaveOfflineDetailedListeners =
            new CopyOnWriteArrayList<SlaveOfflineDetailedListener>();

    /**
     * This list is fed through notifySdoError, which first writes an ERROR log line. Both the
     * static reportSdoError entry and dispatchSdoError reach it.
     */
    private final List<SdoErrorListener> sdoErrorListeners =
            new CopyOnWriteArrayList<SdoErrorListener>();

    /**
     * This list is fed only from parsed log lines via forwardDcEventLog; no native callback writes
     * to it directly.
     */
    private final List<DcEventRaisedListener> dcEventRaisedListeners =
            new CopyOnWriteArrayList<DcEventRaisedListener>();
    /**
     * This list is fed only when a parsed DC log line carries WindowRecovered and a slave number
     * of at least 1.
     */
    private final List<DCSyncRestoredListener> dcSyncRestoredListeners =
            new CopyOnWriteArrayList<DCSyncRestoredListener>();
    /**
     * Adding to this list or to the NIC list below starts the diagnostics poll. Removing from them
     * stops the poll once both lists are empty.
     */
    private final List<WkcShortageOccurredListener> wkcShortageOccurredListeners =
            new CopyOnWriteArrayList<WkcShortageOccurredListener>();
    private final List<NicLinkChangedListener> nicLinkChangedListeners =
            new CopyOnWriteArrayList<NicLinkChangedListener>();

    // ===== 诊断轮询状态 =====

    // 诊断轮询执行器 (WKC 短缺 + NIC 链路边沿)。按需惰性创建, 守护线程;
    // 主站已释放 / 相关监听器全空时自停。
    private volatile ScheduledExecutorService diagnosticsExecutor;
    /**
     * Guards the check-and-create and the swap of diagnosticsExecutor, so two concurrent
     * subscriptions cannot each build an executor. The volatile field alone would not prevent
     * that.
     */
    private final Object diagnosticsLock = new Object();

    // key=组号, payload={actualWkc, expectedWkc, abnormal(0|1)}, 用于只在变化时上报短缺。
    private final java.util.concurrent.ConcurrentHashMap<Integer, int[]> lastWkcByGroup =
            new java.util.concurrent.ConcurrentHashMap<Integer, int[]>();
    // NIC 链路最近一次状态, key="primary"/"redundant", 仅用于检测翻转。
    private final java.util.concurrent.ConcurrentHashMap<String, Boolean> lastLinkStateByNic =
            new java.util.concurrent.ConcurrentHashMap<String, Boolean>();

    // 诊断轮询单轮执行锁。
    private final Object cyclicLock = new Object();

    // 已记录过读取失败日志的组号 (每组只记一次)。
    private final java.util.Set<Integer> wkcFailedGroups =
            new java.util.HashSet<Integer>();

    // 已记录过读取失败日志的 NIC 角色 (每角色只记一次)。
    private final Set<String> linkFailedNics = new HashSet<String>();

    // 诊断轮询周期
    private static final long DIAG_PERIOD_MS = 1000L;

    // native SlaveLivenessReason 原因码
    private static final int LIVENESS_NO_EVIDENCE = 0;
    /**
     * offlineReasonFromNative maps these codes. Codes 1 and 2 count as evidence that the slave is
     * alive and become Unreachable. Codes 3, 4, 5 and 7 become RealOffline. Code 0, code 6 and any
     * other value become Unknown.
     */
    private static final int LIVENESS_PROBE_REPLIED = 1;
    private static final int LIVENESS_DATA_CONTRIBUTED = 2;
    private static final int LIVENESS_PROBE_STREAK_LOST = 3;
    private static final int LIVENESS_INPUT_RESIDUAL_FROZEN = 4;
    private static final int LIVENESS_STICKY_LOST = 5;
    private static final int LIVENESS_UNCONFIGURED = 6;
    private static final int LIVENESS_NETWORK_STREAK_LOST = 7;

    /**
     * 由 {@link EtherCATMaster} 实例化, 经 {@link EtherCATMaster#events()} 取出。
     *
     * @param master 所属主站引用
     */
    MasterEvents(EtherCATMaster master) {
        this.master = master;
    }

    /**
     * 订阅时的主站存活守卫: 主站已释放 / 正在关闭时抛 {@code IllegalStateException}。
     * {@code remove} 系列不入此守卫。
     */
    private void ensureMasterAlive() {
        // With a null master the guard is skipped entirely, so subscription is refused only when a
        // real master reports that it is disposed or closing.
        if (master != null && master.isDisposedOrClosing()) {
            throw new IllegalStateException(
                    "EtherCAT 主站已释放, 禁止登记事件订阅 (主站编号: " + master.MasterIndex + ")");
        }
    }

    /**
     * 订阅去重辅助: 拒绝 null, 同一监听器不重复添加。
     */
    private static <T> void addUnique(List<T> list, T listener) {
        // Rejecting null keeps dispatch loops free of null elements. contains compares with
        // equals, so re-adding the same instance is a no-op, while two separately created lambdas
        // with the same body are both kept.
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    // ===== 状态变化事件 =====

    public void addProcessDataCyclicSyncListener(ProcessDataCyclicSyncListener listener) {
        // The guard runs before the list is touched, so a disposed master throws and leaves the
        // subscriptions unchanged.
        ensureMasterAlive();
        addUnique(this.processDataCyclicSyncListeners, listener);
    }
    public void removeProcessDataCyclicSyncListener(ProcessDataCyclicSyncListener listener) {
        // Removal has no liveness guard, so it stays usable after disposal. Removing a listener
        // that was never added simply leaves the list as it was.
        this.processDataCyclicSyncListeners.remove(listener);
    }

    public void addStateChangedListener(StateChangedListener listener) {
        ensureMasterAlive();
        addUnique(this.stateChangedListeners, listener);
    }
    public void removeStateChangedListener(StateChangedListener listener) {
        this.stateChangedListeners.remove(listener);
    }

    public void addSlaveStateChangedListener(SlaveStateChangedListener listener) {
        ensureMasterAlive();
        addUnique(this.slaveStateChangedListeners, listener);
    }
    public void removeSlaveStateChangedListener(SlaveStateChangedListener listener) {
        this.slaveStateChangedListeners.remove(listener);
    }

    // ===== 紧急 / 离线 / 上线 / 离线争议 =====

    public void addEmergencyEventListener(EmergencyEventListener listener) {
        ensureMasterAlive();
        addUnique(this.emergencyEventListeners, listener);
    }
    public void removeEmergencyEventListener(EmergencyEventListener listener) {
        this.emergencyEventListeners.remove(listener);
    }

    public void addSlaveOfflineListener(SlaveOfflineListener listener) {
        ensureMasterAlive();
        addUnique(this.slaveOfflineListeners, listener);
    }
    public void removeSlaveOfflineListener(SlaveOfflineListener listener) {
        this.slaveOfflineListeners.remove(listener);
    }

    public void addSlaveOnlineListener(SlaveOnlineListener listener) {
        ensureMasterAlive();
        addUnique(this.slaveOnlineListeners, listener);
    }
    public void removeSlaveOnlineListener(SlaveOnlineListener listener) {
        this.slaveOnlineListeners.remove(listener);
    }

    public void addSlaveOfflineDisputedListener(SlaveOfflineDisputedListener listener) {
        ensureMasterAlive();
        addUnique(this.slaveOfflineDisputedListeners, listener);
    }
    public void removeSlaveOfflineDisputedListener(SlaveOfflineDisputedListener listener) {
        this.slaveOfflineDisputedListeners.remove(listener);
    }

    // ===== Detailed 离线事件 =====

    public void addSlaveOfflineDetailedListener(SlaveOfflineDetailedListener listener) {
        ensureMasterAlive();
        addUnique(this.slaveOfflineDetailedListeners, listener);
    }
    public void removeSlaveOfflineDetailedListener(SlaveOfflineDetailedListener listener) {
        this.slaveOfflineDetailedListeners.remove(listener);
    }

    // ===== PDO 帧丢失 / DC 同步丢失 =====

    public void addPDOFrameLossListener(PDOFrameLossListener listener) {
        ensureMasterAlive();
        addUnique(this.pdoFrameLossListeners, listener);
    }
    public void removePDOFrameLossListener(PDOFrameLossListener listener) {
        this.pdoFrameLossListeners.remove(listener);
    }

    public void addDCSyncLostListener(DCSyncLostListener listener) {
        ensureMasterAlive();
        addUnique(this.dcSyncLostListeners, listener);
    }
    public void removeDCSyncLostListener(DCSyncLostListener listener) {
        this.dcSyncLostListeners.remove(listener);
    }

    // ===== 冗余模式切换 / 身份不匹配 / 端口链路 =====

    public void addRedundancyModeChangedListener(RedundancyModeChangedListener listener) {
        ensureMasterAlive();
        addUnique(this.redundancyModeChangedListeners, listener);
    }
    public void removeRedundancyModeChangedListener(RedundancyModeChangedListener listener) {
        this.redundancyModeChangedListeners.remove(listener);
    }

    public void addSlaveIdentityMismatchListener(SlaveIdentityMismatchListener listener) {
        ensureMasterAlive();
        addUnique(this.slaveIdentityMismatchListeners, listener);
    }
    public void removeSlaveIdentityMismatchListener(SlaveIdentityMismatchListener listener) {
        this.slaveIdentityMismatchListeners.remove(listener);
    }

    public void addSlavePortLinkChangedListener(SlavePortLinkChangedListener listener) {
        ensureMasterAlive();
        addUnique(this.slavePortLinkChangedListeners, listener);
    }
    public void removeSlavePortLinkChangedListener(SlavePortLinkChangedListener listener) {
        this.slavePortLinkChangedListeners.remove(listener);
    }

    // ===== SDO 错误 / DC 事件 / DC 同步恢复 =====

    public void addSdoErrorListener(SdoErrorListener listener) {
        ensureMasterAlive();
        addUnique(this.sdoErrorListeners, listener);
    }
    public void removeSdoErrorListener(SdoErrorListener listener) {
        this.sdoErrorListeners.remove(listener);
    }

    public void addDcEventRaisedListener(DcEventRaisedListener listener) {
        ensureMasterAlive();
        addUnique(this.dcEventRaisedListeners, listener);
    }
    public void removeDcEventRaisedListener(DcEventRaisedListener listener) {
        this.dcEventRaisedListeners.remove(listener);
    }

    public void addDCSyncRestoredListener(DCSyncRestoredListener listener) {
        ensureMasterAlive();
        addUnique(this.dcSyncRestoredListeners, listener);
    }
    public void removeDCSyncRestoredListener(DCSyncRestoredListener listener) {
        this.dcSyncRestoredListeners.remove(listener);
    }

    // ===== WKC 短缺 / NIC 链路: 订阅后按需启停诊断轮询 =====

    public void addWkcShortageOccurredListener(WkcShortageOccurredListener listener) {
        ensureMasterAlive();
        addUnique(this.wkcShortageOccurredListeners, listener);
        // Starting after the add matters, because startDiagnostics returns early when both the WKC
        // and the NIC lists are empty.
        startDiagnostics();
    }
    public void removeWkcShortageOccurredListener(WkcShortageOccurredListener listener) {
        this.wkcShortageOccurredListeners.remove(listener);
        // The poll stops only when both kinds are gone; removing the last WKC listener keeps
        // polling for any NIC listener.
        stopDiagnosticsIfIdle();
    }

    public void addNicLinkChangedListener(NicLinkChangedListener listener) {
        ensureMasterAlive();
        addUnique(this.nicLinkChangedListeners, listener);
        startDiagnostics();
    }
    public void removeNicLinkChangedListener(NicLinkChangedListener listener) {
        this.nicLinkChangedListeners.remove(listener);
        stopDiagnosticsIfIdle();
    }

    /**
     * The lists are emptied first, then the poll is stopped, then the last-seen WKC and link
     * baselines are dropped, so a later subscription compares against fresh readings. The offline
     * registry is emptied too, so an online callback for a slave registered offline earlier then
     * produces no online event.
     */
    public void clearAll() {
        processDataCyclicSyncListeners.clear();
        stateChangedListeners.clear();
        slaveStateChangedListeners.clear();
        emergencyEventListeners.clear();
        slaveOfflineListeners.clear();
        slaveOnlineListeners.clear();
        slaveOfflineDisputedListeners.clear();
        pdoFrameLossListeners.clear();
        dcSyncLostListeners.clear();
        redundancyModeChangedListeners.clear();
        slaveIdentityMismatchListeners.clear();
        slavePortLinkChangedListeners.clear();
        slaveOfflineDetailedListeners.clear();
        sdoErrorListeners.clear();
        dcEventRaisedListeners.clear();
        dcSyncRestoredListeners.clear();
        wkcShortageOccurredListeners.clear();
        nicLinkChangedListeners.clear();
        stopDiagnostics();
        lastWkcByGroup.clear();
        lastLinkStateByNic.clear();
        offlineRecords.clear();
    }

    /**
     * An alias that registers an emergency listener, with the same liveness guard and
     * de-duplication.
     */
    public void addErrorListener(EmergencyEventListener listener) {
        addEmergencyEventListener(listener);
    }

    public void removeErrorListener(EmergencyEventListener listener) {
        removeEmergencyEventListener(listener);
    }

    // ===== 离线原因查询 =====

    public boolean isSlaveOffline(int slaveIndex) {
        // This is true for disputed registrations as well, where no offline event was ever
        // delivered to subscribers.
        return offlineRecords.containsKey(slaveIndex);
    }

    /**
     * An unmodifiable view over the live key set rather than a copy, so it reflects later offline
     * and online changes as they happen.
     */
    public Set<Integer> getOfflineSlaves() {
        return Collections.unmodifiableSet(offlineRecords.keySet());
    }

    /**
     * 查询某从站的离线原因分类。从站未登记离线或主站已释放/正关闭时返回 {@code null}。
     *
     * @param slaveIndex 从站号
     * @return 离线原因; 未登记 / 主站已释放返回 {@code null}
     */
    public SlaveOfflineReason tryGetSlaveOfflineReason(int slaveIndex) {
        try {
            // Any throwable below is logged as a warning and reported as null, so a caller cannot
            // tell a failed lookup from a slave that is not offline.
            if (master.isDisposedOrClosing()) return null;
            OfflineRecord record = offlineRecords.get(slaveIndex);
            return record == null ? null : record.reason;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[" + "DARAETH-SDKOFFQ1" + "]" + "[" + "DARAETH-REASONFIX1" + "]"
                            + " 查询从站 " + slaveIndex + " 离线原因登记失败: " + t);
            return null;
        }
    }

    /**
     * 取全部当前离线从站及其原因分类的不可变快照。主站已释放/正关闭时返回空快照。
     *
     * @return slaveIndex -> 离线原因
     */
    public Map<Integer, SlaveOfflineReason> getSlaveOfflineReasons() {
        // A disposed or closing master yields an empty map. Otherwise each record's reason is
        // copied into a new map, so the result does not change when the registry does.
        try {
            if (master.isDisposedOrClosing()) return Collections.emptyMap();
            Map<Integer, SlaveOfflineReason> snapshot =
                    new HashMap<Integer, SlaveOfflineReason>(offlineRecords.size());
            for (Map.Entry<Integer, OfflineRecord> e : offlineRecords.entrySet()) {
                snapshot.put(e.getKey(), e.getValue().reason);
            }
            return Collections.unmodifiableMap(snapshot);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[" + "DARAETH-SDKOFFQ1" + "]" + "[" + "DARAETH-REASONFIX1" + "]"
                            + " 取全离线原因登记失败: " + t);
            return Collections.emptyMap();
        }
    }

    // ===================== 事件触发器 (内部, 由 native 回调调用) =====================

    void notifyCyclic(short masterIndex) {
        // This loop catches Exception but not Error. Unlike dispatchToListeners, it neither counts
        // nor logs subscriber failures.
        for (ProcessDataCyclicSyncListener l : processDataCyclicSyncListeners) {
            try { l.onCyclic(masterIndex); } catch (Exception ignored) { }
        }
    }

    void notifyStateChanged(EcState from, EcState to) {
        for (StateChangedListener l : stateChangedListeners) {
            try { l.onStateChanged(from, to); } catch (Exception ignored) { }
        }
    }

    // 从站号 < 1 时视为主站级状态变化; 否则派发给从站级监听器并路由到该从站的 SlaveEvents。
    void handleSlaveStateChanged(short masterIndex, short slaveIndex, int fromValue, int toValue) {
        // Both raw values are converted before the index check, so master-level and slave-level
        // listeners receive the same EcState pair.
        EcState from = EcState.fromValue(fromValue);
        EcState to = EcState.fromValue(toValue);
        // Example: slave index 0 going from one state to another reaches only the master-level
        // StateChangedListeners. Slave-level listeners and any SlaveEvents are skipped.
        if (slaveIndex < 1) {
            notifyStateChanged(from, to);
            return;
        }
        for (SlaveStateChangedListener l : slaveStateChangedListeners) {
            try { l.onSlaveStateChanged(masterIndex, slaveIndex, from, to); } catch (Exception ignored) { }
        }
        // Per-slave routing runs after the master-wide listeners. An index beyond the current
        // slave list yields null and skips it.
        SlaveEvents se = slaveEventsOf(slaveIndex);
        if (se != null) {
            se.triggerStateChanged(from, to);
        }
    }

    void handleEmergency(short masterIndex, short slaveIndex, short emergencyCode, short emergencyDetail,
                         byte errorRegister, short data0, short data1) {
        // Index 0 or negative is logged at debug level and dropped before any listener or
        // per-slave routing sees it.
        if (shouldIgnoreSlave("Emergency", masterIndex, slaveIndex)) return;
        for (EmergencyEventListener l : emergencyEventListeners) {
            try { l.onEmergency(masterIndex, slaveIndex, emergencyCode, emergencyDetail,
                    errorRegister, data0, data1); } catch (Exception ignored) { }
        }
        SlaveEvents se = slaveEventsOf(slaveIndex);
        if (se != null) {
            se.triggerEmergency(emergencyCode, emergencyDetail, errorRegister, data0, data1);
        }
    }

    void handleSlaveOffline(short masterIndex, short slaveIndex) {
        if (shouldIgnoreSlave("SlaveOffline", masterIndex, slaveIndex)) return;
        try {
            // 证据: 三态探针 + PD 贡献, 仅作日志与事件参数
            SlaveProbeState state = probeSlaveState(masterIndex, slaveIndex);
            EcatSlaveDiag.EcWcContributed contributed = readSlaveWcContribution(masterIndex, slaveIndex);
            // One timestamp is captured so the disputed arguments and the reported arguments carry
            // the same evidence time.
            Instant reportAt = Instant.now();
            // 原因分类以 native 原因码为准; 取不到时为 Unknown, 托管分类只写入日志
            int[] nativeReasonHolder = new int[]{-1};
            // The single-element array carries the native reason code out of the helper. It stays
            // -1 unless the native call returned 0.
            int livenessRc = queryLivenessReason(masterIndex, slaveIndex, nativeReasonHolder);
            SlaveOfflineReason reason;
            String nativeText;
            // Example: rc 0 with code 2 gives Unreachable, so the report below is disputed. Code 3
            // gives RealOffline and is delivered.
            if (livenessRc == 0) {
                reason = offlineReasonFromNative(nativeReasonHolder[0]);
                nativeText = "; native原因码=" + nativeReasonHolder[0]
                        + " (" + nativeReasonText(nativeReasonHolder[0]) + ")";
            } else {
                // When the native code is unavailable the reason is Unknown, which does not count
                // as disputed, so the offline event is still delivered. The managed classification
                // appears only in the text.
                reason = SlaveOfflineReason.Unknown;
                nativeText = "; native原因码不可用 (SlaveLivenessReason rc=" + livenessRc
                        + "), 托管分类仅参考不作权威="
                        + offlineReasonLabel(classifyOffline(state, contributed));
            }
            // Unreachable = 证据显示从站仍活: 登记但不投递离线事件
            boolean disputed = (reason == SlaveOfflineReason.Unreachable);
            // putIfAbsent makes the first report since the last online the one that creates the
            // registration. That record is marked confirmed exactly when it is not disputed.
            OfflineRecord prevRecord = offlineRecords.putIfAbsent((int) slaveIndex,
                    new OfflineRecord(reason, !disputed));
            // For a later report: a disputed repeat never confirms, and a non-disputed repeat
            // first tries to confirm a pending record. Only if that returns false does it refine
            // the reason. Example: code 1 first stores (Unreachable, unconfirmed); a later code 3
            // swaps in (RealOffline, confirmed) and delivers the event. Example: an Unknown first
            // report is already confirmed, so a later code 3 only refines the reason.
            if (prevRecord == null) {
                if (disputed) {
                    // The disputed path sends the arguments only to the disputed listeners. Simple
                    // offline listeners, detailed offline listeners and the slave's SlaveEvents
                    // are not told.
                    SlaveOfflineEventArgs candidate =
                            new SlaveOfflineEventArgs(masterIndex, slaveIndex, reportAt,
                                    reason, state, contributed);
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "[" + "DARAETH-EVSELF1" + "]" + " [事件] 从站 " + slaveIndex
                                    + " 掉站标记与投递时刻证据矛盾: 不投递离线事件 "
                                    + "(探针=" + state + ", PD贡献=" + contributed
                                    + ", 证据读取时刻=" + candidate.timestampUtc
                                    + "; 服务端判定在先, 其判定时刻证据不在 ABI 中, 不冒充同拍"
                                    + nativeText + ") → 改投 slaveOfflineDisputed");
                    for (SlaveOfflineDisputedListener l : slaveOfflineDisputedListeners) {
                        try { l.onSlaveOfflineDisputed(candidate); } catch (Exception ignored) { }
                    }
                } else {
                    // The empty note marks a first, direct report rather than a deferred one.
                    reportSlaveOffline(masterIndex, slaveIndex, reason, state, contributed, "",
                            reportAt, nativeText);
                }
            } else if (disputed || !confirmPendingOffline(masterIndex, slaveIndex, reason,
                    state, contributed, reportAt, nativeText)) {
                // 已登记: 未补投时仅尝试细化原因 (Unknown→具体)
                refineOfflineReason(slaveIndex, reason, state, contributed, nativeText);
            }
        } catch (Throwable t) {
            // Every failure in offline handling ends here, so the native discovery callback never
            // receives an exception from this path.
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "从站离线事件处理异常: " + t);
        }
    }

    // 投递离线事件: 错误日志 + 简单离线监听器 + 详细离线事件 + 从站级离线事件。
    private void reportSlaveOffline(short masterIndex, short slaveIndex, SlaveOfflineReason reason,
                                     SlaveProbeState state, EcatSlaveDiag.EcWcContributed contributed,
                                     String disputedNote, Instant reportAt, String nativeText) {
        // Delivery order: an ERROR log line, then simple listeners, then detailed listeners, then
        // the slave's own offline trigger.
        SlaveOfflineEventArgs args =
                new SlaveOfflineEventArgs(masterIndex, slaveIndex, reportAt, reason,
                        state, contributed);
        LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[事件] 从站 " + slaveIndex + " 离线 (原因: " + offlineReasonLabel(reason)
                        + ", 探针=" + state + ", PD贡献=" + contributed
                        + ", 证据读取时刻=" + args.timestampUtc + nativeText + disputedNote + ")");
        // Simple listeners receive only the slave index. The reason and the evidence reach
        // subscribers only through the detailed event.
        for (SlaveOfflineListener l : slaveOfflineListeners) {
            try { l.onSlaveOffline(slaveIndex); } catch (Exception ignored) { }
        }
        // Detailed delivery goes through dispatchToListeners, so failures there are counted and
        // rate-limited in the log, unlike the loop above.
        notifySlaveOfflineDetailed(args);
        SlaveEvents se = slaveEventsOf(slaveIndex);
        if (se != null) {
            se.triggerOffline();
        }
    }

    // 此前登记为争议 (未投递) 且本次证据不再反证时, 原子地标记为已投递并补投离线事件。
    private boolean confirmPendingOffline(short masterIndex, short slaveIndex, SlaveOfflineReason reason,
                                          SlaveProbeState state, EcatSlaveDiag.EcWcContributed contributed,
                                          Instant reportAt, String nativeText) {
        // A compare-and-swap loop: it rereads the record after each lost race until the record is
        // gone, already confirmed, or swapped by this thread.
        for (;;) {
            OfflineRecord current = offlineRecords.get((int) slaveIndex);
            if (current == null) {
                return false;                       // 登记已被上线清除
            }
            if (current.confirmed) {
                return false;                       // 已投递过
            }
            // OfflineRecord does not override equals, so the swap succeeds only if this exact
            // snapshot is still mapped. A concurrent online removal or refinement makes it fail
            // and forces a reread.
            if (offlineRecords.replace(Integer.valueOf(slaveIndex), current,
                    new OfflineRecord(reason, true))) {
                // Only the thread that won the swap delivers, so the deferred offline event is
                // sent once even under concurrent reports. The reason is replaced by the current
                // one, whatever it was before.
                reportSlaveOffline(masterIndex, slaveIndex, reason, state, contributed,
                        "; 此前为'掉站标记与投递时刻证据矛盾'未公告"
                        + ", 本次证据不再反证 → 补投离线事件",
                        reportAt, nativeText);
                return true;
            }
            // replace 失败 = 并发修改, 重读重试
        }
    }

    // 细化登记原因 (仅 Unknown→具体), 只更新登记, 不重复触发离线事件。
    private void refineOfflineReason(int slaveIndex, SlaveOfflineReason reason,
                                      SlaveProbeState state, EcatSlaveDiag.EcWcContributed contributed,
                                      String nativeText) {
        try {
            // An Unknown result carries no new information, so it never replaces anything.
            if (reason == SlaveOfflineReason.Unknown) return;
            for (;;) {
                OfflineRecord current = offlineRecords.get(slaveIndex);
                if (current == null) return;        // 登记已清除
                // Only an Unknown reason is replaced, and the confirmed flag is kept. Example:
                // (Unknown, confirmed) plus RealOffline becomes (RealOffline, confirmed), with a
                // log line and no new event.
                if (current.reason != SlaveOfflineReason.Unknown) return;   // 已细化过
                if (offlineRecords.replace(Integer.valueOf(slaveIndex), current,
                        new OfflineRecord(reason, current.confirmed))) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                            "[" + "DARAETH-REASONFIX1" + "]" + " [事件] 从站 " + slaveIndex
                                    + " 离线原因细化: " + offlineReasonLabel(current.reason)
                                    + " → " + offlineReasonLabel(reason)
                                    + " (探针=" + state + ", PD贡献=" + contributed + nativeText
                                    + "); 仅更新登记, 不重复触发离线事件");
                    return;
                }
            }
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[" + "DARAETH-REASONFIX1" + "]" + " 离线原因细化异常: 从站 " + slaveIndex
                            + ", " + t);
        }
    }

    // 读三态探针; 读取失败按 Unknown 处理。
    private static SlaveProbeState probeSlaveState(short masterIndex, short slaveIndex) {
        try {
            // The native call returns a raw probe value, which fromValue turns into the three-way
            // state.
            return SlaveProbeState.fromValue(
                    CalnovexCore.INSTANCE.Diagnostics_GetSlaveProbeAlive(masterIndex, slaveIndex));
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[" + "DARAETH-SDKTRUTH1" + "]" + "[" + "DARAETH-REASONFIX1" + "]" + " 离线证据"
                            + " 探针三态读取失败 (按未知处理"
                            + ", Warning 级供 Release 可查):"
                            + " 从站 " + slaveIndex + ", " + t);
            return SlaveProbeState.Unknown;
        }
    }

    // 读过程数据贡献; 读取失败按 UNKNOWN 处理。
    private static EcatSlaveDiag.EcWcContributed readSlaveWcContribution(short masterIndex, short slaveIndex) {
        try {
            // Masking with 0xFF reads the native byte as unsigned before fromByte. For example a
            // returned byte of -1 becomes 255 instead of a negative value.
            return EcatSlaveDiag.EcWcContributed.fromByte(
                    CalnovexCore.INSTANCE.GetSlaveWcState(masterIndex, slaveIndex) & 0xFF);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[" + "DARAETH-SDKTRUTH1" + "]" + "[" + "DARAETH-REASONFIX1" + "]" + " 离线证据"
                            + " 过程数据贡献读取失败 (按未知处理"
                            + ", Warning 级供 Release 可查):"
                            + " 从站 " + slaveIndex + ", " + t);
            return EcatSlaveDiag.EcWcContributed.UNKNOWN;
        }
    }

    // 托管分类 (仅供日志参考): PD 有贡献 → Unreachable; PD 无贡献 → RealOffline;
    // PD 未知时仅探针无响应判为 RealOffline。
    private static SlaveOfflineReason classifyOffline(SlaveProbeState state,
                                                     EcatSlaveDiag.EcWcContributed contributed) {
        // Example: CONTRIBUTED gives Unreachable whatever the probe says. UNKNOWN contribution
        // with a NotResponding probe gives RealOffline. UNKNOWN with any other probe state gives
        // Unknown.
        if (contributed == EcatSlaveDiag.EcWcContributed.CONTRIBUTED) {
            return SlaveOfflineReason.Unreachable;
        }
        if (contributed == EcatSlaveDiag.EcWcContributed.NOT_CONTRIBUTED) {
            return SlaveOfflineReason.RealOffline;
        }
        return (state == SlaveProbeState.NotResponding)
                ? SlaveOfflineReason.RealOffline : SlaveOfflineReason.Unknown;
    }

    /**
     * A null reason and Unknown share the same label, so log lines never print "null".
     */
    private static String offlineReasonLabel(SlaveOfflineReason reason) {
        if (reason == null) return "未知";
        switch (reason) {
            case RealOffline:   return "真离线";
            case Unreachable:   return "服务端未确认·过程数据仍贡献";
            case Unknown:
            default:            return "未知";
        }
    }

    // native 原因码 → 离线原因分类 (活 → Unreachable, 丢 → RealOffline, 其余 → Unknown)。
    private static SlaveOfflineReason offlineReasonFromNative(int nativeReasonCode) {
        // Codes that show the slave still answering map to Unreachable, which the offline handler
        // treats as disputed.
        switch (nativeReasonCode) {
            case LIVENESS_PROBE_REPLIED:
            case LIVENESS_DATA_CONTRIBUTED:
                return SlaveOfflineReason.Unreachable;
            case LIVENESS_PROBE_STREAK_LOST:
            case LIVENESS_INPUT_RESIDUAL_FROZEN:
            case LIVENESS_STICKY_LOST:
            case LIVENESS_NETWORK_STREAK_LOST:
                return SlaveOfflineReason.RealOffline;
            default:
                return SlaveOfflineReason.Unknown;
        }
    }

    /**
     * An unlisted code keeps its raw value in the text, so out-of-range codes can still be read in
     * logs.
     */
    private static String nativeReasonText(int nativeReasonCode) {
        switch (nativeReasonCode) {
            case LIVENESS_PROBE_REPLIED:          return "实测:探针有回包(活)";
            case LIVENESS_DATA_CONTRIBUTED:       return "实测:过程数据有贡献(活)";
            case LIVENESS_PROBE_STREAK_LOST:      return "实测:探针连续N窗无回包(丢)";
            case LIVENESS_INPUT_RESIDUAL_FROZEN:  return "实测:动态输入残值冻结(丢)";
            case LIVENESS_STICKY_LOST:            return "缓存:实测置位的is_lost闩锁(丢)";
            case LIVENESS_UNCONFIGURED:           return "配置外站(未知)";
            case LIVENESS_NETWORK_STREAK_LOST:    return "实测:整网连续N拍零应答(丢)";
            case LIVENESS_NO_EVIDENCE:            return "无实测证据(未知)";
            default: return "域外原因码(" + nativeReasonCode + ")";
        }
    }

    /**
     * 调用 native SlaveLivenessReason。成功时把原因码写入 {@code nativeReasonHolder[0]}, 否则其值为 -1。
     *
     * @return native 返回码 (0 = 成功); 调用异常时返回 -1
     */
    private static int queryLivenessReason(short masterIndex, short slaveIndex, int[] nativeReasonHolder) {
        // The holder is set first so that every path that is not a success leaves -1 in it,
        // including an exception thrown before the native call.
        nativeReasonHolder[0] = -1;
        try {
            // A JNA out-parameter. The native side writes the reason code into it, and it is read
            // back only when rc is 0.
            IntByReference reason = new IntByReference(-1);
            int rc = CalnovexCore.INSTANCE.SlaveLivenessReason(masterIndex, slaveIndex, reason);
            // A nonzero rc leaves the holder at -1 and is returned unchanged, so the caller can
            // show it in its fallback text.
            if (rc == 0) {
                nativeReasonHolder[0] = reason.getValue();
            }
            return rc;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[DARAETH-USELIVE1] native 原因码 SlaveLivenessReason 不可用"
                            + " (按未知降级): 从站 " + slaveIndex + ", " + t);
            nativeReasonHolder[0] = -1;
            return -1;
        }
    }

    // 从站上线: 移除离线登记; 仅当此前已投递离线事件时才投递上线事件。
    void handleSlaveOnline(short slaveIndex) {
        // The online callback carries no master index, so this method does its own range check and
        // debug log instead of shouldIgnoreSlave.
        if (slaveIndex < 1) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[事件] 忽略非法从站号 " + slaveIndex + " 的上线事件 (合法从站号 1..N)");
            return;
        }
        try {
            // remove takes the record atomically. A concurrent confirmPendingOffline then fails
            // its swap, sees no record and returns false, so no late offline event follows this
            // online.
            OfflineRecord record = offlineRecords.remove(Integer.valueOf(slaveIndex));
            if (record == null) return;   // 未登记离线
            // An unconfirmed (disputed) registration is cleared with only a message log, because
            // subscribers never heard that this slave went offline.
            if (!record.confirmed) {
                LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                        "[" + "DARAETH-EVSELF1" + "]" + " [事件] 从站 " + slaveIndex
                                + " 掉站标记已清除 (该次登记原因为" + offlineReasonLabel(record.reason)
                                + ", 未曾投递离线事件 → 不投递上线事件)");
                return;
            }
            LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                    "[事件] 从站 " + slaveIndex + " 上线");
            for (SlaveOnlineListener l : slaveOnlineListeners) {
                try { l.onSlaveOnline(slaveIndex); } catch (Exception ignored) { }
            }
            SlaveEvents se = slaveEventsOf(slaveIndex);
            if (se != null) {
                se.triggerOnline();
            }
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "从站上线事件处理异常: " + t);
        }
    }

    /**
     * Group-scoped, so no slave index check applies. Arguments pass through unchanged.
     */
    void notifyPdoFrameLoss(short masterIndex, byte groupIndex, int consecutiveLost, int consecutiveReceived) {
        for (PDOFrameLossListener l : pdoFrameLossListeners) {
            try { l.onPDOFrameLoss(masterIndex, groupIndex, consecutiveLost, consecutiveReceived); }
            catch (Exception ignored) { }
        }
    }

    void handleDcSyncLost(short masterIndex, short slaveIndex, int syncMode) {
        // Index 0 or negative is dropped with a debug log before master-wide or per-slave
        // delivery.
        if (shouldIgnoreSlave("DCSyncLost", masterIndex, slaveIndex)) return;
        for (DCSyncLostListener l : dcSyncLostListeners) {
            try { l.onDCSyncLost(masterIndex, slaveIndex, syncMode); }
            catch (Exception ignored) { }
        }
        SlaveEvents se = slaveEventsOf(slaveIndex);
        if (se != null) {
            se.triggerDCSyncLost(syncMode);
        }
    }

    void notifyRedundancyModeChanged(short masterIndex, int modeCode, int primaryNicState) {
        for (RedundancyModeChangedListener l : redundancyModeChangedListeners) {
            try { l.onRedundancyModeChanged(masterIndex, modeCode, primaryNicState); }
            catch (Exception ignored) { }
        }
    }

    /**
     * No index filtering here. The callback that builds these arguments has already widened every
     * field to unsigned.
     */
    void notifySlaveIdentityMismatch(SlaveIdentityMismatchEventArgs args) {
        for (SlaveIdentityMismatchListener l : slaveIdentityMismatchListeners) {
            try { l.onSlaveIdentityMismatch(args); } catch (Exception ignored) { }
        }
    }

    void notifySlavePortLinkChanged(short masterIndex, short slaveIndex, byte port, boolean linkUp) {
        // Only the master-wide port listeners are notified; there is no per-slave routing for port
        // link changes.
        if (shouldIgnoreSlave("SlavePortLinkChanged", masterIndex, slaveIndex)) return;
        for (SlavePortLinkChangedListener l : slavePortLinkChangedListeners) {
            try { l.onSlavePortLinkChanged(masterIndex, slaveIndex, port, linkUp); }
            catch (Exception ignored) { }
        }
    }

    void notifySlaveOfflineDetailed(SlaveOfflineEventArgs args) {
        // The disputed path builds its own arguments and never calls this method, so only
        // delivered offline events reach detailed listeners.
        if (args == null) return;
        dispatchToListeners("SlaveOfflineDetailed", slaveOfflineDetailedListeners,
                l -> l.onSlaveOfflineDetailed(args));
    }

    void notifySdoError(SdoErrorEventArgs args) {
        if (args == null) return;
        // Example: write to index 0x6040, sub-index 0, with abort code 0x06020000 logs "写
        // 0x6040:00" with "Abort=0x06020000". The index is padded to four hex digits, the
        // sub-index to two and the abort code to eight.
        LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[事件] SDO 失败: 从站 " + args.slaveIndex + " "
                        + (args.isWrite ? "写" : "读") + " "
                        + String.format("0x%04X:%02X", args.index, args.subIndex)
                        + ": " + args.error + " (Abort=" + String.format("0x%08X", args.abortCode) + ")");
        dispatchToListeners("SdoError", sdoErrorListeners, l -> l.onSdoError(args));
    }

    /**
     * SDO 错误派发静态入口: 按 {@code machineIndex} 从注册表取主站并派发 SDO 错误事件。
     * 主站未注册或派发失败时不抛异常, 不影响 SDO 结果。
     */
    public static void reportSdoError(short machineIndex, int slaveIndex, int index, int subIndex,
                                      boolean isWrite, long abortCode) {
        // Passing a null enum makes dispatchSdoErrorWithCode derive the error from the abort code.
        reportSdoError(machineIndex, slaveIndex, index, subIndex, isWrite, null, abortCode);
    }

    public static void reportSdoError(short machineIndex, int slaveIndex, int index, int subIndex,
                                      boolean isWrite, com.calnovex.ethercat.data.EtherCATTypes.SDOError errorCode,
                                      long abortCode) {
        try {
            // A master not registered under this index silently drops the report, so the SDO
            // result seen by the caller is unaffected.
            EtherCATMaster target = mastersByIndex.get(machineIndex);
            if (target == null) return;
            MasterEvents events = target.events();
            if (events == null) return;
            dispatchSdoErrorWithCode(events, slaveIndex, index, subIndex, isWrite, errorCode, abortCode);
        } catch (Throwable t) {
            // The nested catch keeps a failing logger from turning a dropped event into an
            // exception for the SDO caller.
            try {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "[事件] SDO 错误事件派发失败 (不影响 SDO 结果): " + t);
            } catch (Throwable logT) {
                // 日志失败不再处理
            }
        }
    }

    static void dispatchSdoError(MasterEvents events, int slaveIndex, int index, int subIndex,
                                 boolean isWrite, long abortCode) {
        // The package-level variant for callers that already hold the facade. It too leaves the
        // enum null so the abort code decides.
        dispatchSdoErrorWithCode(events, slaveIndex, index, subIndex, isWrite, null, abortCode);
    }

    /**
     * 构造 SDO 错误事件并派发。
     *
     * @param errorEnum 非 null 时直接采用; 为 null 时由 abort 码推出
     *                  (abort 码 0 视为 SDO_PROTOCOL_TIMEOUT)
     */
    static void dispatchSdoErrorWithCode(MasterEvents events, int slaveIndex, int index, int subIndex,
                                 boolean isWrite, com.calnovex.ethercat.data.EtherCATTypes.SDOError errorEnum,
                                 long abortCode) {
        if (events == null) return;
        // Example: an int abort code 0x80000000 sign-extended to a negative long becomes
        // 2147483648 after masking, and that value is used both for the lookup and in the event.
        long abortCodeU = abortCode & 0xFFFFFFFFL;   // 按无符号 32 位处理
        // An explicit enum wins. Otherwise an abort code of 0 is read as a protocol timeout, and
        // any other code goes to fromValue.
        com.calnovex.ethercat.data.EtherCATTypes.SDOError error =
                (errorEnum != null) ? errorEnum
                : (abortCodeU == 0 ? com.calnovex.ethercat.data.EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT
                : com.calnovex.ethercat.data.EtherCATTypes.SDOError.fromValue(abortCodeU));
        events.notifySdoError(new SdoErrorEventArgs(slaveIndex, index, subIndex, isWrite,
                error, abortCodeU, java.time.Instant.now()));
    }

    // ===== 组合事件 =====

    void notifyDcEvent(DcEventArgs args) {
        // A negative slave index is dropped, but 0 is allowed, because the parser leaves
        // master-level DC codes at slave 0.
        if (args == null || args.code == null) return;
        if (args.slaveIndex < 0) return;
        // ConvergenceSevere logs as ERROR; ArmFailed, WindowExceeded, RefClockFrozen and
        // ConvergenceSlow log as WARNING; every other code logs as MESSAGE.
        LogManager.LogCategory cat =
                args.code == DcEventCode.ConvergenceSevere ? LogManager.LogCategory.ERROR
                : (args.code == DcEventCode.ArmFailed
                    || args.code == DcEventCode.WindowExceeded
                    || args.code == DcEventCode.RefClockFrozen
                    || args.code == DcEventCode.ConvergenceSlow)
                   ? LogManager.LogCategory.WARNING
                   : LogManager.LogCategory.MESSAGE;
        LogManager.getInstance().addLog(cat,
                "[事件] DC 事件: 从站=" + args.slaveIndex
                        + " 码=" + args.code.getValue() + "(" + args.code + ")"
                        + " " + args.params);
        dispatchToListeners("DcEventRaised", dcEventRaisedListeners, l -> l.onDcEventRaised(args));
    }

    void notifyDcSyncRestored(DCSyncRestoredEventArgs args) {
        if (args == null) return;
        // Stricter than notifyDcEvent: a recovery parsed with slave 0 still raises DcEventRaised
        // but is dropped here.
        if (args.slaveIndex < 1) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[事件] 忽略 DC 同步恢复的非法从站号 " + args.slaveIndex + " (合法从站号 1..N)");
            return;
        }
        LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                "[事件] DC 同步恢复: 从站=" + args.slaveIndex
                        + ", 失锁时长=" + args.lostDuration.toMillis() + "ms");
        dispatchToListeners("DCSyncRestored", dcSyncRestoredListeners,
                l -> l.onDCSyncRestored(args));
    }

    void notifyWkcShortage(WkcShortageEventArgs args) {
        if (args == null) return;
        // Every call logs. The poll calls this only when a shortage is new or its numbers changed,
        // so the log is not flooded each second.
        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                "[事件] WKC 短缺: 组=" + args.group
                        + ", 实测=" + args.actualWkc
                        + ", 期望=" + args.expectedWkc);
        dispatchToListeners("WkcShortageOccurred", wkcShortageOccurredListeners,
                l -> l.onWkcShortageOccurred(args));
    }

    void notifyNicLinkChanged(NicLinkChangedEventArgs args) {
        if (args == null) return;
        // Link restoration logs as MESSAGE and link loss as WARNING. The MAC is empty when the
        // event comes from the poll.
        LogManager.getInstance().addLog(args.isUp ? LogManager.LogCategory.MESSAGE : LogManager.LogCategory.WARNING,
                "[事件] 主站 NIC 链路" + (args.isUp ? "恢复" : "断开")
                        + ": " + args.adapterName + " MAC=" + args.mac);
        dispatchToListeners("NicLinkChanged", nicLinkChangedListeners,
                l -> l.onNicLinkChanged(args));
    }

    // 逐订阅者 try-catch, 异常计数并限频记日志, 继续遍历。
    private static <T> void dispatchToListeners(String eventName, List<T> listeners,
                                                java.util.function.Consumer<T> invoke) {
        // This dispatcher catches Throwable, including Error, counts the failure and carries on
        // with the next subscriber.
        for (T listener : listeners) {
            try {
                invoke.accept(listener);
            } catch (Throwable t) {
                recordSubscriberFailure(eventName, t);
            }
        }
    }

    // 订阅者回调异常计数: 按事件名分计 + 总计; 同一事件名的警告日志至多每分钟一条。
    private static final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicLong>
            subscriberFailureCounts =
            new java.util.concurrent.ConcurrentHashMap<String,
                    java.util.concurrent.atomic.AtomicLong>();
    private static final java.util.concurrent.atomic.AtomicLong subscriberFailureTotal =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.ConcurrentHashMap<String, Long>
            lastSubscriberFailureLog =
            new java.util.concurrent.ConcurrentHashMap<String, Long>();
    private static final long SUBSCRIBER_LOG_INTERVAL_MS = 60 * 1000L;

    private static void recordSubscriberFailure(String eventName, Throwable t) {
        // The total is incremented before the per-event count, and the log line shows this overall
        // total rather than the count for the event name.
        subscriberFailureTotal.incrementAndGet();
        // The counter is created without a lock. If two threads race, putIfAbsent returns the
        // winner's counter and the loser's fresh instance is discarded.
        java.util.concurrent.atomic.AtomicLong cnt = subscriberFailureCounts.get(eventName);
        if (cnt == null) {
            java.util.concurrent.atomic.AtomicLong fresh = new java.util.concurrent.atomic.AtomicLong();
            cnt = subscriberFailureCounts.putIfAbsent(eventName, fresh);
            if (cnt == null) cnt = fresh;
        }
        cnt.incrementAndGet();

        long now = System.currentTimeMillis();
        Long lastLog = lastSubscriberFailureLog.get(eventName);
        // Example: failures at 0 s, 30 s and 61 s for one event name log at 0 s and 61 s only. All
        // three are still counted.
        if (lastLog == null || (now - lastLog) >= SUBSCRIBER_LOG_INTERVAL_MS) {
            lastSubscriberFailureLog.put(eventName, now);
            try {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "[事件] " + eventName + " 订阅者回调异常 (累计 "
                                + subscriberFailureTotal.get() + " 次): " + t);
            } catch (Throwable logT) {
                // 日志失败不再处理
            }
        }
    }

    /**
     * 取累计订阅者回调异常总次数。
     */
    public static long getSubscriberFailureTotal() {
        return subscriberFailureTotal.get();
    }

    /**
     * 取按事件名分计的订阅者回调异常次数快照 (不可变)。
     */
    public static Map<String, Long> getSubscriberFailureCounts() {
        // A point-in-time copy of each counter. Later failures do not change the returned map.
        Map<String, Long> snapshot = new HashMap<String, Long>();
        for (Map.Entry<String, java.util.concurrent.atomic.AtomicLong> e : subscriberFailureCounts.entrySet()) {
            snapshot.put(e.getKey(), e.getValue().get());
        }
        return Collections.unmodifiableMap(snapshot);
    }

    // 有 WKC / NIC 监听器时启动诊断轮询 (已启动则不重复)。
    private void startDiagnostics() {
        // The cheap emptiness check runs outside the lock; the executor check below runs under it,
        // so concurrent subscriptions create at most one executor.
        EtherCATMaster m = master;
        if (m == null) return;
        if (wkcShortageOccurredListeners.isEmpty() && nicLinkChangedListeners.isEmpty()) return;
        synchronized (diagnosticsLock) {
            if (diagnosticsExecutor != null) return;     // 已启动
            // Captured before the thread factory lambda so each thread's name carries this
            // master's index.
            final short machineIndex = m.MasterIndex;
            // Daemon thread, so an idle poller never keeps the JVM alive. The name carries the
            // master index, for example "calnovex-events-diag-0".
            ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "calnovex-events-diag-" + machineIndex);
                t.setDaemon(true);
                return t;
            });
            diagnosticsExecutor = exec;
            // A fixed delay with the first run after 1000 ms. A slow round pushes the next one
            // back instead of overlapping it.
            exec.scheduleWithFixedDelay(this::runDiagnostics,
                    DIAG_PERIOD_MS, DIAG_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Called after every removal and at the end of every poll round, so the poll also stops when
     * listeners are removed while a round is running.
     */
    private void stopDiagnosticsIfIdle() {
        if (wkcShortageOccurredListeners.isEmpty() && nicLinkChangedListeners.isEmpty()) {
            stopDiagnostics();
        }
    }

    /**
     * The field is swapped under the lock but shutdown runs outside it. shutdown lets a running
     * round finish and, by default, cancels the pending periodic runs.
     */
    private void stopDiagnostics() {
        ScheduledExecutorService exec;
        synchronized (diagnosticsLock) {
            exec = diagnosticsExecutor;
            diagnosticsExecutor = null;
        }
        if (exec != null) {
            exec.shutdown();
        }
    }

    // 单轮诊断: 主站不可用时停止轮询; 否则按需检查 WKC 与 NIC 链路。
    private void runDiagnostics() {
        // Serialises rounds and so protects the non-concurrent failure-log sets used by the
        // checks.
        synchronized (cyclicLock) {
            try {
                EtherCATMaster m = master;
                // A disposed or closing master stops the poll from inside the poll thread, so no
                // explicit stop call is needed on disposal.
                if (m == null || m.isDisposedOrClosing()) {
                    stopDiagnostics();
                    return;
                }
                if (!wkcShortageOccurredListeners.isEmpty()) {
                    checkWkc(m);
                }
                if (!nicLinkChangedListeners.isEmpty()) {
                    checkNicLinks(m);
                }
                stopDiagnosticsIfIdle();
            } catch (Throwable t) {
                try {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "[事件] 诊断轮询顶层异常 (继续下一轮): " + t);
                } catch (Throwable logT) {
                    // 日志失败不再处理
                }
            }
        }
    }

    // 逐组读取期望/实际 WKC; 短缺且与上次记录不同 (或上次正常) 时上报。
    private void checkWkc(EtherCATMaster m) {
        short machineIndex = m.MasterIndex;
        // The loop covers groups 0 to 7. A failed read for one group skips only that group this
        // round.
        for (byte group = 0; group < 8; group++) {
            int expectedWkc;
            int actualWkc;
            try {
                // Both counts are masked to unsigned 16 bits, so a native value of -1 becomes
                // 65535.
                expectedWkc = CalnovexCore.INSTANCE.GetGroupExpectedWKC(machineIndex, group) & 0xFFFF;
                actualWkc = CalnovexCore.INSTANCE.GetGroupActualWKC(machineIndex, group) & 0xFFFF;
            } catch (Throwable t) {
                // 每组只记一次读取失败日志
                if (wkcFailedGroups.add((int) group)) {
                    try {
                        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                                "[事件] WKC 边沿轮询读组 " + group + " 失败 (本轮跳过): " + t);
                    } catch (Throwable logT) {
                        // 日志失败不再处理
                    }
                }
                continue;
            }
            // Groups with an expected count of 0 are skipped without touching their stored
            // baseline.
            if (expectedWkc == 0) continue;   // 未使用的组
            boolean abnormal = actualWkc < expectedWkc;
            int[] last = lastWkcByGroup.get((int) group);
            // Example with expected 6: actual 4 reports the first time. Actual 4 again does not.
            // Actual 5 reports because the count moved. Actual 6 stores a normal record, so a
            // later drop to 4 reports again because the last record was normal.
            boolean changed = last == null
                    || last[2] == 0                       // 上次正常
                    || last[0] != actualWkc
                    || last[1] != expectedWkc;
            if (abnormal && changed) {
                notifyWkcShortage(new WkcShortageEventArgs(machineIndex, group,
                        actualWkc, expectedWkc, Instant.now()));
            }
            // The baseline is rewritten every round, including normal rounds, so the next
            // comparison always uses the latest reading.
            lastWkcByGroup.put((int) group,
                    new int[]{actualWkc, expectedWkc, abnormal ? 1 : 0});
        }
    }

    private void checkNicLinks(EtherCATMaster m) {
        // Both roles are polled every round. A role whose read throws, or returns a value other
        // than 0 or 1, simply produces no event.
        checkNicLink(m, "primary", m.primaryNicName(), /*primary*/true);
        checkNicLink(m, "redundant", m.redundantNicName(), /*primary*/false);
    }

    // 读物理链路状态 (0 = 断开, 1 = 连通, 其余忽略), 仅在翻转时上报。
    private void checkNicLink(EtherCATMaster m, String role, String adapterName, boolean isPrimary) {
        int linkState;
        try {
            linkState = isPrimary ? CalnovexCore.INSTANCE.GetPrimaryPhyLinkState(m.MasterIndex)
                    : CalnovexCore.INSTANCE.GetSecondaryPhyLinkState(m.MasterIndex);
        } catch (Throwable t) {
            // 每个角色只记一次读取失败日志
            if (linkFailedNics.add(role)) {
                // The role set is only ever added to here, so each role logs at most one read
                // failure for this object.
                try {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "[事件] NIC 链路轮询读 " + role + " 失败 (本轮跳过): " + t);
                } catch (Throwable logT) {
                    // 日志失败不再处理
                }
            }
            return;
        }
        // Values other than 0 and 1 return before the baseline is touched, so they neither raise
        // an event nor hide a later real change.
        if (linkState != 0 && linkState != 1) {
            return;
        }
        boolean isUp = linkState == 1;
        // put returns the previous state. Example: a first reading of 1 is stored silently; a
        // later 0 raises a link-down event; a further 0 raises nothing.
        Boolean prev = lastLinkStateByNic.put(role, isUp);
        if (prev == null || prev == isUp) return;   // 首次记录或未翻转
        // The MAC is passed as an empty string; only the adapter name identifies the NIC.
        NicLinkChangedEventArgs args = new NicLinkChangedEventArgs(
                m.MasterIndex, adapterName, "", isUp, Instant.now());
        notifyNicLinkChanged(args);
    }

    // ===== 日志行 DC 事件转发 =====

    // 从日志行解析出的 DC 事件。
    static final class ParsedDcEvent {
        /**
         * Stays 0 when the line has no master token or its number fails to parse.
         */
        final int machineIndex;
        /**
         * 0 for codes that carry no slave number or lines without a slave tag; -1 when the tag is
         * present but no valid number follows.
         */
        final int slaveIndex;
        final DcEventCode code;
        final String params;
        final long lostDurationUs; // 失步持续 (微秒); 未给出时为 -1

        ParsedDcEvent(int machineIndex, int slaveIndex, DcEventCode code, String params, long lostDurationUs) {
            this.machineIndex = machineIndex;
            this.slaveIndex = slaveIndex;
            this.code = code;
            this.params = params;
            this.lostDurationUs = lostDurationUs;
        }
    }

    /**
     * Only lines starting with this exact prefix are parsed; every other log line returns null at
     * the first check.
     */
    private static final String DC_EVENT_TAG = "[ECM-DCEVT";
    private static final String LOST_DURATION_MARKER = "失步持续=";

    // 解析形如 "[ECM-DCEVT<码>] master=<n> <参数>" 的日志行; 不匹配时返回 null。
    static ParsedDcEvent parseDcEventLine(String message) {
        // Example: "[ECM-DCEVT5] master=1 Slave 3 …" gives code 5 if fromValue knows it, machine
        // index 1, params "Slave 3 …" and slave 3.
        if (message == null || !message.startsWith(DC_EVENT_TAG)) return null;
        // The tag is 10 characters, so lines shorter than 13 are rejected, for example
        // "[ECM-DCEVT5]" alone at 12 characters.
        if (message.length() < DC_EVENT_TAG.length() + 3) return null;
        int endTag = message.indexOf(']', DC_EVENT_TAG.length());
        if (endTag < 0) return null;
        int codeValue;
        try {
            // Text between the tag and ']' that is not an integer rejects the line instead of
            // throwing.
            codeValue = Integer.parseInt(message.substring(DC_EVENT_TAG.length(), endTag));
        } catch (NumberFormatException nfe) {
            return null;
        }
        DcEventCode code = DcEventCode.fromValue(codeValue);
        // Codes that fromValue does not recognise are dropped, so unknown DC codes never reach
        // subscribers.
        if (code == null) return null;
        String body = message.substring(endTag + 1).trim();
        int firstSpace = body.indexOf(' ');
        // With no space the whole body is the first token and params are empty. The first token is
        // cut from params even when it is not a master token.
        String first = (firstSpace > 0) ? body.substring(0, firstSpace) : body;
        String params = (firstSpace > 0) ? body.substring(firstSpace + 1) : "";
        int machineIndex = 0;
        if (first.startsWith("master=")) {
            try { machineIndex = Integer.parseInt(first.substring("master=".length())); }
            catch (NumberFormatException ignored) { machineIndex = 0; }
        }
        // 码 6/8/9/10 不带从站号
        int slaveIndex = 0;
        // For these codes the slave index stays 0, which notifyDcEvent accepts as master-level and
        // notifyDcSyncRestored rejects.
        if (codeValue != 6 && codeValue != 8 && codeValue != 9 && codeValue != 10) {
            int slaveTagPos = params.indexOf("Slave ");
            // A slave tag followed by no digits yields -1, and notifyDcEvent then drops the event
            // as having a negative slave index.
            if (slaveTagPos >= 0) slaveIndex = parseIntAt(params, slaveTagPos + "Slave ".length());
        }
        // 码 5 携带失步持续时长
        long lostDurationUs = -1L;
        if (codeValue == 5) {
            int lostIdx = params.indexOf(LOST_DURATION_MARKER);
            if (lostIdx >= 0) {
                // Only leading digits are read, so "1200us" gives 1200. A marker with no digits
                // leaves the duration at -1.
                long v = parseLongAt(params, lostIdx + LOST_DURATION_MARKER.length());
                lostDurationUs = (v >= 0) ? v : -1L;
            }
        }
        return new ParsedDcEvent(machineIndex, slaveIndex, code, params, lostDurationUs);
    }

    // 解析 idx 起的十进制数字; 无数字或超出 int 范围返回 -1。
    private static int parseIntAt(String s, int idx) {
        // Example: "Slave 99999999999" parses as a long but exceeds Integer.MAX_VALUE, so the
        // result is -1.
        long v = parseLongAt(s, idx);
        return (v < 0 || v > Integer.MAX_VALUE) ? -1 : (int) v;
    }

    /**
     * Only ASCII digits are scanned; a sign is not accepted. A digit run too long for a long, for
     * example 20 digits, makes parseLong throw and returns -1.
     */
    private static long parseLongAt(String s, int idx) {
        int p = idx;
        while (p < s.length()) {
            char c = s.charAt(p);
            if (c < '0' || c > '9') break;
            p++;
        }
        if (p <= idx) return -1L;
        try {
            return Long.parseLong(s.substring(idx, p));
        } catch (NumberFormatException nfe) {
            return -1L;
        }
    }

    // 把 DC 事件日志行转发为 DcEventRaised; WindowRecovered 额外派发 DCSyncRestored。
    static void forwardDcEventLog(String message) {
        ParsedDcEvent ev = parseDcEventLine(message);
        if (ev == null) return;
        // The parsed index is narrowed to short to match the registry key. Lines for unregistered
        // masters are dropped without a log.
        EtherCATMaster target = mastersByIndex.get((short) ev.machineIndex);
        if (target == null) return;
        try {
            MasterEvents events = target.events();
            if (events == null) return;
            // One timestamp is shared by DcEventRaised and any DCSyncRestored raised from the same
            // line.
            Instant now = Instant.now();
            events.notifyDcEvent(new DcEventArgs(ev.machineIndex, ev.slaveIndex, ev.code,
                    ev.params, now));
            if (ev.code == DcEventCode.WindowRecovered) {
                // A missing duration becomes zero. Microseconds are multiplied by 1000 to get
                // nanoseconds, so 1500 µs becomes a 1.5 ms Duration.
                long us = (ev.lostDurationUs >= 0) ? ev.lostDurationUs : 0;
                events.notifyDcSyncRestored(new DCSyncRestoredEventArgs(
                        ev.machineIndex, ev.slaveIndex, now, Duration.ofNanos(us * 1000L)));
            }
        } catch (Throwable t) {
            try {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "[事件] DC 事件日志行转发失败: " + t);
            } catch (Throwable ignored) { }
        }
    }

    // ===== 内部辅助 =====

    // 从站号 < 1 时记调试日志并返回 true (忽略该事件)。
    private boolean shouldIgnoreSlave(String eventName, short machineIndex, short slaveIndex) {
        // The master index is masked to 0..65535 for the log text only.
        if (slaveIndex >= 1) return false;
        LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                "[事件] 忽略 " + eventName + " 的非法从站号 " + slaveIndex
                        + " (master=" + (machineIndex & 0xFFFF) + ", 合法从站号 1..N)");
        return true;
    }

    // 取 1-based 从站号对应的 SlaveEvents; 越界返回 null。
    private SlaveEvents slaveEventsOf(short slaveIndex) {
        // The slave list is fetched on each call, so routing follows the master's current list. A
        // 1-based index n maps to list position n-1.
        List<Slave> list = master.slaves();
        if (slaveIndex < 1 || slaveIndex > list.size()) return null;
        return list.get(slaveIndex - 1).events();
    }

    // ===== 跨主站静态注册表: MasterIndex → EtherCATMaster =====

    private static final ConcurrentHashMap<Short, EtherCATMaster> mastersByIndex =
            new ConcurrentHashMap<Short, EtherCATMaster>();

    /**
     * 登记主站到静态注册表。
     */
    static void registerMaster(short machineIndex, EtherCATMaster master) {
        // put replaces any master already held under the same index, so callbacks go to the most
        // recently registered one.
        mastersByIndex.put(machineIndex, master);
    }

    /**
     * 从静态注册表移除主站。
     */
    static void unregisterMaster(short machineIndex) {
        // After removal, native callbacks and static SDO or DC reports for this index are dropped
        // at their registry lookup.
        mastersByIndex.remove(machineIndex);
    }

    /**
     * 要求主站已登记且未释放/未在关闭。
     *
     * @param machineIndex 主站编号
     * @param operation    被访问的操作名 (写入异常信息)
     * @throws IllegalStateException 主站未创建 / 正在关闭 / 已释放
     */
    static void requireMaster(short machineIndex, String operation) {
        // Fails both when no master is registered under the index and when the registered one is
        // disposed or closing.
        EtherCATMaster m = mastersByIndex.get(machineIndex);
        if (m == null || m.isDisposedOrClosing()) {
            throw new IllegalStateException("主站 " + machineIndex + " 不可用"
                    + " (未创建 / 正在关闭 / 已释放), 禁止访问 " + operation);
        }
    }

    /**
     * 当前已登记的主站数。
     */
    static int registeredMasterCount() {
        return mastersByIndex.size();
    }

    /**
     * 当前已登记的主站。
     */
    static Collection<EtherCATMaster> registeredMasters() {
        // The live values view of the concurrent map, so iteration reflects later registrations
        // and removals.
        return mastersByIndex.values();
    }

    // ===== Native 回调 =====
    // 回调对象保存在静态字段中, 防止注册给 native 后被回收。
    private static volatile boolean callbacksRegistered = false;
    /**
     * Serialises initializeCallbacks and shutdownCallbacks, so registration and unregistration
     * never interleave.
     */
    private static final Object callbackLock = new Object();

    private static CalnovexCore.ProcessDataCyclicCallback processDataCyclicCallback;
    private static CalnovexCore.SlaveStateChangeCallback slaveStateChangeCallback;
    private static CalnovexCore.EmergencyEventCallback emergencyEventCallback;
    private static CalnovexCore.SlaveDiscoveryCallback slaveDiscoveryCallback;
    private static CalnovexCore.PDOFrameLossCallback pdoFrameLossCallback;
    private static CalnovexCore.DCSyncLostCallback dcSyncLostCallback;
    private static CalnovexCore.RedundancyModeChangedCallback redundancyModeChangedCallback;
    private static CalnovexCore.SlaveIdentityMismatchCallback slaveIdentityMismatchCallback;
    private static CalnovexCore.SlavePortLinkChangedCallback slavePortLinkChangedCallback;
    private static CalnovexCore.SlavePreOpReconfigCallback slavePreOpReconfigCallback;
    private static CalnovexCore.CrashNotifyCallback crashNotifyCallback;
    private static CalnovexCore.SoENotificationCallback soENotificationCallback;
    private static CalnovexCore.SoEEmergencyCallback soEEmergencyCallback;
    private static LogManager.LogMessageListener dcEventLogListener;

    /**
     * 向 native 注册全部回调 (只注册一次), 并挂上 DC 事件日志行监听器。
     * 各回调按主站编号查注册表, 派发到该主站的事件门面及其上的原始回调。
     */
    public static void initializeCallbacks() {
        synchronized (callbackLock) {
            // Repeated calls return here, so each native registration happens once until
            // shutdownCallbacks resets the flag.
            if (callbacksRegistered) return;
            CalnovexCore core = CalnovexCore.INSTANCE;
            // Native log lines, and with them the DC events below, reach LogManager only once
            // logging is initialised. It runs first, so the crash callback below stays registered.
            StaticOther.initializeLogging();

            // The only callback that also skips a disposed or closing master. The others rely on
            // the registry lookup and the facade's own checks.
            processDataCyclicCallback = machineIndex -> {
                EtherCATMaster target = mastersByIndex.get(machineIndex);
                if (target == null || target.isDisposedOrClosing()) return;
                MasterEvents events = target.events();
                if (events == null) return;
                events.notifyCyclic(machineIndex);
                // The master's raw per-master callback runs after the facade, inside its own
                // catch, so it cannot break facade delivery.
                CalnovexCore.ProcessDataCyclicCallback pdoCyclicCallback = target.pdoCyclicCallback;
                if (pdoCyclicCallback != null) {
                    try { pdoCyclicCallback.invoke(machineIndex); }
                    catch (Throwable ignored) { }
                }
            };
            core.RegisterProcessDataCyclicCallbackSync(processDataCyclicCallback);

            // Order for each call: facade handling first, then the sync raw callback, then the
            // async raw callback, each isolated from failures in the others.
            slaveStateChangeCallback = (machineIndex, slaveIndex,
                                         fromValue, toValue) -> {
                EtherCATMaster target = mastersByIndex.get(machineIndex);
                if (target == null) return;
                MasterEvents events = target.events();
                if (events == null) return;
                events.handleSlaveStateChanged(machineIndex, slaveIndex, fromValue, toValue);
                CalnovexCore.SlaveStateChangeCallback syncCb = target.stateChangeSyncCallback;
                if (syncCb != null) {
                    try { syncCb.invoke(machineIndex, slaveIndex, fromValue, toValue); }
                    catch (Throwable ignored) { }
                }
                CalnovexCore.SlaveStateChangeCallback asyncCb = target.stateChangeAsyncCallback;
                if (asyncCb != null) {
                    try { asyncCb.invoke(machineIndex, slaveIndex, fromValue, toValue); }
                    catch (Throwable ignored) { }
                }
            };
            core.RegisterSlaveStateChangeCallbackSync(slaveStateChangeCallback);

            // After facade handling, which drops slave indices below 1, the master's raw emergency
            // callback still receives the unfiltered event.
            emergencyEventCallback = (machineIndex, slaveIndex, emergencyCode,
                                       emergencyDetail, errorRegister, data0, data1) -> {
                EtherCATMaster target = mastersByIndex.get(machineIndex);
                if (target == null) return;
                MasterEvents events = target.events();
                if (events == null) return;
                events.handleEmergency(machineIndex, slaveIndex, emergencyCode, emergencyDetail,
                        errorRegister, data0, data1);
                CalnovexCore.EmergencyEventCallback emergencyCb = target.emergencyEventCallback;
                if (emergencyCb != null) {
                    try {
                        emergencyCb.invoke(machineIndex, slaveIndex, emergencyCode,
                                emergencyDetail, errorRegister, data0, data1);
                    } catch (Throwable ignored) { }
                }
            };
            core.RegisterEmergencyEventCallback(emergencyEventCallback);

            // The flag decides whether the online path or the offline path with evidence reading
            // runs. Both raw discovery callbacks then get the original arguments.
            slaveDiscoveryCallback = (machineIndex, slaveIndex, isOnline) -> {
                EtherCATMaster target = mastersByIndex.get(machineIndex);
                if (target == null) return;
                MasterEvents events = target.events();
                if (events == null) return;
                if (isOnline) events.handleSlaveOnline(slaveIndex);
                else         events.handleSlaveOffline(machineIndex, slaveIndex);
                CalnovexCore.SlaveDiscoveryCallback discoveryCb = target.discoverySyncCallback;
                if (discoveryCb != null) {
                    try { discoveryCb.invoke(machineIndex, slaveIndex, isOnline); }
                    catch (Throwable ignored) { }
                }
                CalnovexCore.SlaveDiscoveryCallback discoveryAsyncCb = target.discoveryAsyncCallback;
                if (discoveryAsyncCb != null) {
                    try { discoveryAsyncCb.invoke(machineIndex, slaveIndex, isOnline); }
                    catch (Throwable ignored) { }
                }
            };
            core.RegisterSlaveDiscoveryCallbackSync(slaveDiscoveryCallback);

            pdoFrameLossCallback = (machineIndex, groupIndex, consecutiveLost, consecutiveReceived) -> {
                EtherCATMaster target = mastersByIndex.get(machineIndex);
                if (target == null) return;
                MasterEvents events = target.events();
                if (events == null) return;
                events.notifyPdoFrameLoss(machineIndex, groupIndex, consecutiveLost, consecutiveReceived);
                CalnovexCore.PDOFrameLossCallback lossCb = target.pdoFrameLossCallback;
                if (lossCb != null) {
                    try { lossCb.invoke(machineIndex, groupIndex, consecutiveLost, consecutiveReceived); }
                    catch (Throwable ignored) { }
                }
            };
            core.RegisterPDOFrameLossCallback(pdoFrameLossCallback);

            // The third native argument is forwarded unchanged to handleDcSyncLost and to the raw
            // callback.
            dcSyncLostCallback = (machineIndex, slaveIndex, timestamp) -> {
                EtherCATMaster target = mastersByIndex.get(machineIndex);
                if (target == null) return;
                MasterEvents events = target.events();
                if (events == null) return;
                events.handleDcSyncLost(machineIndex, slaveIndex, timestamp);
                CalnovexCore.DCSyncLostCallback dcCb = target.dcSyncLostCallback;
                if (dcCb != null) {
                    try { dcCb.invoke(machineIndex, slaveIndex, timestamp); } catch (Throwable ignored) { }
                }
            };
            core.SetDCSyncLostCallback(dcSyncLostCallback);

            // The two native mode arguments are passed to the facade and to the raw callback in
            // the same order.
            redundancyModeChangedCallback = (machineIndex, previousMode,
                                              newNetworkMode) -> {
                EtherCATMaster target = mastersByIndex.get(machineIndex);
                if (target == null) return;
                MasterEvents events = target.events();
                if (events == null) return;
                events.notifyRedundancyModeChanged(machineIndex, previousMode, newNetworkMode);
                CalnovexCore.RedundancyModeChangedCallback rmCb = target.redundancyModeCallback;
                if (rmCb != null) {
                    try { rmCb.invoke(machineIndex, previousMode, newNetworkMode); }
                    catch (Throwable ignored) { }
                }
            };
            core.RegisterRedundancyModeChangedCallback(redundancyModeChangedCallback);

            // Pre-op reconfiguration reaches only the master's raw callback; no facade listener
            // list exists for it.
            slavePreOpReconfigCallback = (machineIndex, slaveIndex) -> {
                EtherCATMaster target = mastersByIndex.get(machineIndex);
                if (target == null) return;
                CalnovexCore.SlavePreOpReconfigCallback reconfigCb = target.preOpReconfigCallback;
                if (reconfigCb != null) {
                    try { reconfigCb.invoke(machineIndex, slaveIndex); }
                    catch (Throwable ignored) { }
                }
            };
            core.RegisterSlavePreOpReconfigCallback(slavePreOpReconfigCallback);

            // 崩溃通知广播给所有已登记主站
            crashNotifyCallback = (severity, messagePtr) -> {
                // Not keyed by master: every registered master with a crash callback receives the
                // same severity and message pointer.
                for (EtherCATMaster target : mastersByIndex.values()) {
                    CalnovexCore.CrashNotifyCallback cb = target.crashCallback;
                    if (cb != null) {
                        try { cb.invoke(severity, messagePtr); }
                        catch (Throwable ignored) { }
                    }
                }
            };
            core.SetCrashCallback(crashNotifyCallback);

            // Widened to unsigned: indices to 16 bits, identity fields to 32 bits. Example: a
            // vendor id of -1 becomes 4294967295.
            slaveIdentityMismatchCallback = (machineIndex, slaveIndex, expectedVendorId, expectedProductCode,
                                              expectedRevision, actualVendorId, actualProductCode,
                                              actualRevision) -> {
                EtherCATMaster target = mastersByIndex.get(machineIndex);
                if (target == null) return;
                SlaveIdentityMismatchEventArgs args = new SlaveIdentityMismatchEventArgs(
                        machineIndex & 0xFFFF, slaveIndex & 0xFFFF,
                        expectedVendorId & 0xFFFFFFFFL, expectedProductCode & 0xFFFFFFFFL,
                        expectedRevision & 0xFFFFFFFFL, actualVendorId & 0xFFFFFFFFL,
                        actualProductCode & 0xFFFFFFFFL, actualRevision & 0xFFFFFFFFL);
                target.events().notifySlaveIdentityMismatch(args);
            };
            core.RegisterSlaveIdentityMismatchCallback(slaveIdentityMismatchCallback);

            slavePortLinkChangedCallback = (machineIndex, slaveIndex, port, linkUp) -> {
                EtherCATMaster target = mastersByIndex.get(machineIndex);
                if (target != null) {
                    target.events().notifySlavePortLinkChanged(machineIndex, slaveIndex, port, linkUp);
                }
            };
            core.RegisterSlavePortLinkChangedCallback(slavePortLinkChangedCallback);

            // SoE 通知: 数据长度在 (0, 8192] 内时才复制数据
            soENotificationCallback = (machineIndex, slaveIndex, driveNo,
                                       idn, elementFlags, dataPtr, dataLength) -> {
                // Every failure inside the SoE path is swallowed so the native caller never
                // receives an exception.
                try {
                    EtherCATMaster target = mastersByIndex.get(machineIndex);
                    if (target == null) return;
                    List<Slave> slaveList = target.slaves();
                    if (slaveIndex < 1 || slaveIndex > slaveList.size()) return;
                    Slave slave = slaveList.get(slaveIndex - 1);
                    SoE soe = (slave != null) ? slave.soe() : null;
                    if (soe == null) return;
                    byte[] data = null;
                    // Example: a native length of -1 masks to 65535, which exceeds the bound, so
                    // the notification is dispatched with null data.
                    int len = dataLength & 0xFFFF;
                    if (dataPtr != null && dataPtr != Pointer.NULL
                            && len > 0 && len <= 8192) {
                        // getByteArray copies the native bytes into a Java array, so the data
                        // outlives the native buffer.
                        data = dataPtr.getByteArray(0L, len);
                    }
                    soe.dispatchHardwareNotification(idn, elementFlags, data);
                } catch (Throwable ignored) { }
            };
            core.RegisterSoENotificationCallback(soENotificationCallback);

            // Routed only when the slave index is in range and the slave exposes an SoE handler;
            // otherwise dropped silently.
            soEEmergencyCallback = (machineIndex, slaveIndex, driveNo, errorCode) -> {
                try {
                    EtherCATMaster target = mastersByIndex.get(machineIndex);
                    if (target == null) return;
                    List<Slave> slaveList = target.slaves();
                    if (slaveIndex < 1 || slaveIndex > slaveList.size()) return;
                    Slave slave = slaveList.get(slaveIndex - 1);
                    SoE soe = (slave != null) ? slave.soe() : null;
                    if (soe != null) {
                        soe.dispatchHardwareEmergency(errorCode);
                    }
                } catch (Throwable ignored) { }
            };
            core.RegisterSoEEmergencyCallback(soEEmergencyCallback);

            // Every log message passes through this listener. Lines without the DC tag return at
            // the parser's first check, so the cost for other lines is one prefix test.
            dcEventLogListener = (level, message) -> {
                try {
                    forwardDcEventLog(message);
                } catch (Throwable t) {
                    try {
                        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                                "[事件] DC 事件日志行解析异常: " + t);
                    } catch (Throwable ignored) { }
                }
            };
            // The flag is set only after every registration call above has returned.
            LogManager.getInstance().addMessageListener(dcEventLogListener);
            callbacksRegistered = true;
        }
    }

    /**
     * 注销 {@link #initializeCallbacks()} 注册的回调与日志监听器; 单项注销失败被忽略。
     */
    public static void shutdownCallbacks() {
        synchronized (callbackLock) {
            if (!callbacksRegistered) return;
            CalnovexCore core = CalnovexCore.INSTANCE;
            // Each unregistration runs in isolation, so one failing call does not stop the rest.
            runQuietly(() -> core.UnregisterProcessDataCyclicCallbackSync(processDataCyclicCallback));
            runQuietly(() -> core.UnregisterSlaveStateChangeCallbackSync(slaveStateChangeCallback));
            runQuietly(() -> core.UnregisterEmergencyEventCallback(emergencyEventCallback));
            runQuietly(() -> core.UnregisterSlaveDiscoveryCallbackSync(slaveDiscoveryCallback));
            runQuietly(() -> core.UnregisterPDOFrameLossCallback(pdoFrameLossCallback));
            // The DC sync-lost callback is cleared by setting null instead of an unregister call.
            runQuietly(() -> core.SetDCSyncLostCallback(null));
            runQuietly(() -> core.UnregisterRedundancyModeChangedCallback(redundancyModeChangedCallback));
            runQuietly(() -> core.UnregisterSlavePreOpReconfigCallback(slavePreOpReconfigCallback));
            runQuietly(() -> core.UnregisterSlaveIdentityMismatchCallback(slaveIdentityMismatchCallback));
            runQuietly(() -> core.UnregisterSlavePortLinkChangedCallback(slavePortLinkChangedCallback));
            runQuietly(() -> core.UnregisterSoENotificationCallback(soENotificationCallback));
            runQuietly(() -> core.UnregisterSoEEmergencyCallback(soEEmergencyCallback));
            runQuietly(() -> core.UnsetCrashCallback(crashNotifyCallback));
            // The listener field is cleared so a later initializeCallbacks installs a fresh
            // listener.
            if (dcEventLogListener != null) {
                LogManager.getInstance().removeMessageListener(dcEventLogListener);
                dcEventLogListener = null;
            }
            callbacksRegistered = false;
        }
    }

    /**
     * Swallows any throwable from the action, including Error.
     */
    private static void runQuietly(Runnable action) {
        try {
            action.run();
        } catch (Throwable ignored) { }
    }

    // ===== 监听器接口 =====

    @FunctionalInterface
    public interface ProcessDataCyclicSyncListener {
        void onCyclic(short masterIndex);
    }

    @FunctionalInterface
    public interface StateChangedListener {
        void onStateChanged(EcState from, EcState to);
    }

    @FunctionalInterface
    public interface SlaveStateChangedListener {
        void onSlaveStateChanged(short masterIndex, short slaveIndex, EcState from, EcState to);
    }

    @FunctionalInterface
    public interface EmergencyEventListener {
        void onEmergency(short masterIndex, short slaveIndex, short emergencyCode, short emergencyDetail,
                         byte errorRegister, short data0, short data1);
    }

    @FunctionalInterface
    public interface SlaveOfflineListener {
        /**
         * Receives only the slave index, and only for delivered (confirmed) offline registrations.
         */
        void onSlaveOffline(short slaveIndex);
    }

    @FunctionalInterface
    public interface SlaveOnlineListener {
        void onSlaveOnline(short slaveIndex);
    }

    @FunctionalInterface
    public interface SlaveOfflineDisputedListener {
        /**
         * Receives reports whose native evidence says the slave is still alive. No offline or
         * online events follow unless a later report confirms the registration.
         */
        void onSlaveOfflineDisputed(SlaveOfflineEventArgs args);
    }

    @FunctionalInterface
    public interface SlaveOfflineDetailedListener {
        /**
         * Receives the same delivered offline events as the simple listener, with reason, evidence
         * and timestamp.
         */
        void onSlaveOfflineDetailed(SlaveOfflineEventArgs args);
    }

    @FunctionalInterface
    public interface PDOFrameLossListener {
        void onPDOFrameLoss(short masterIndex, byte pdoIndex, int readSlaveFrameIdx, int writeSlaveFrameIdx);
    }

    @FunctionalInterface
    public interface DCSyncLostListener {
        void onDCSyncLost(short masterIndex, short slaveIndex, int syncMode);
    }

    @FunctionalInterface
    public interface RedundancyModeChangedListener {
        void onRedundancyModeChanged(short masterIndex, int modeCode, int primaryNicState);
    }

    @FunctionalInterface
    public interface SlaveIdentityMismatchListener {
        void onSlaveIdentityMismatch(SlaveIdentityMismatchEventArgs args);
    }

    @FunctionalInterface
    public interface SlavePortLinkChangedListener {
        void onSlavePortLinkChanged(short masterIndex, short slaveIndex, byte port, boolean linkUp);
    }

    @FunctionalInterface
    public interface SdoErrorListener {
        /**
         * Called after the ERROR log line, with the abort code already masked to unsigned 32 bits.
         */
        void onSdoError(SdoErrorEventArgs args);
    }

    @FunctionalInterface
    public interface DcEventRaisedListener {
        void onDcEventRaised(DcEventArgs args);
    }

    @FunctionalInterface
    public interface DCSyncRestoredListener {
        void onDCSyncRestored(DCSyncRestoredEventArgs args);
    }

    @FunctionalInterface
    public interface WkcShortageOccurredListener {
        /**
         * Called at most once per shortage value change per group, at the one-second poll rate.
         */
        void onWkcShortageOccurred(WkcShortageEventArgs args);
    }

    @FunctionalInterface
    public interface NicLinkChangedListener {
        /**
         * Called only on a flip after the first stored reading for a role, so start-up readings
         * never raise an event.
         */
        void onNicLinkChanged(NicLinkChangedEventArgs args);
    }
}
