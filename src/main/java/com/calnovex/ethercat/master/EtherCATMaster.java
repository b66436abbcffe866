/*
 * Wraps one native EtherCAT master instance, identified by MasterIndex, behind a Java object. The
 * static factories initialize the native side first and then build the wrapper, which registers
 * itself with MasterEvents and keeps a list of Slave wrappers sized from the native slave count.
 * Most instance methods call checkUsable and then pass MasterIndex to the native core, and some
 * read fields at fixed offsets of the native pointers. setState runs a three-attempt transition
 * loop with per-slave rechecks, a short backoff and, for OP, a bounded grace wait; started tracks
 * whether a D_1592 call has succeeded. close is staged, and the static nicBindings map, guarded by
 * nicBindingsLock, is shared by all instances for adapter-binding checks.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.internal.AsyncGate;
import com.calnovex.ethercat.internal.CalnovexCoreInternal;
import com.calnovex.ethercat.internal.EsiRegistry;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.slave.Slave;
import com.calnovex.ethercat.slave.SlaveTopology;
import com.calnovex.ethercat.statics.ProtocolCodes;
import com.calnovex.ethercat.statics.StaticOther;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Iteration and slaves() both go over an unmodifiable view of slaveList, where list position p
 * holds slave number p+1. Closing is two-step: closing blocks new calls at once, while disposed
 * becomes true only after native Dispose succeeds.
 */
public class EtherCATMaster implements AutoCloseable, Iterable<Slave> {

    /**
     * Always the shared CalnovexCore.INSTANCE; every per-master call passes MasterIndex, so two
     * wrappers with the same index reach the same native master.
     */
    private final CalnovexCore calnovexCore;
    /**
     * The index returned by the native init call, not the argument given to create(short); the
     * factories reject any value <= 0 before the constructor runs.
     */
    public final short MasterIndex;
    /**
     * Taken from the static instanceCounter, so it is unique within the JVM; nicBindings keys on
     * it, which keeps two wrappers for the same MasterIndex apart.
     */
    private final long instanceId;
    /**
     * Set only in disposeNative after native Dispose returns true, and never cleared again;
     * checkUsable then throws on every guarded call.
     */
    private volatile boolean disposed = false;
    /**
     * Set at the start of the first close() and never reset, so a failed Dispose leaves the object
     * blocked for guarded calls but still closable again through the retry branch of close().
     */
    private volatile boolean closing = false;
    /**
     * True while the process-data cycle runs: set by whatever starts it (start, setState), cleared
     * by whatever stops it (stop, safeStop, safeStopAll, emergencyCleanup, close).
     */
    private volatile boolean started = false;
    /**
     * Filled only by rebuildSlaveList (slave numbers 1..n) and emptied by disposeNative; it is not
     * synchronized, so rebuilding while another thread iterates is not guarded here.
     */
    private final List<Slave> slaveList = new ArrayList<>();

    /**
     * Wall-clock limit for the OP demote grace loop in setState; after 10000 ms without reaching
     * OP the transition is reported as failed.
     */
    private static final int DEMOTE_GRACE_MS = 10000;

    /**
     * Used both as the longest sleep slice during retry backoff and as the poll period of the OP
     * grace loop.
     */
    private static final int POLL_INTERVAL_MS = 200;

    /**
     * Total backoff between two failed setState attempts; it is split into POLL_INTERVAL_MS
     * slices, for example 200 ms seven times and then 100 ms.
     */
    private static final int RETRY_BACKOFF_MS = 1500;

    /**
     * These two AL status codes are treated alike: probeDemoteGrace takes either as a reason to
     * wait, and probeHardStateError excludes both from hard errors.
     */
    private static final int INVALID_WATCHDOG_CODE = EtherCATTypes.EcALState.INVALID_WATCHDOG_CONFIG.value;
    private static final int SYNC_MANAGER_WATCHDOG_CODE = EtherCATTypes.EcALState.SYNC_MANAGER_WATCHDOG.value;

    /**
     * config, od and diagnostics are created lazily by their accessors without locking, and
     * close() sets them to null.
     */
    private MasterConfig config;
    private MasterObjectDictionary od;
    private MasterDiagnosticsInfo diagnostics;
    private CalnovexCore.LogCallback logCallback;
    /**
     * Callback references are kept on the instance as strong references; each register method
     * stores one and calls MasterEvents.initializeCallbacks, and disposeNative sets them all to
     * null.
     */
    CalnovexCore.ProcessDataCyclicCallback pdoCyclicCallback;
    CalnovexCore.SlaveStateChangeCallback stateChangeSyncCallback;
    CalnovexCore.SlaveStateChangeCallback stateChangeAsyncCallback;
    CalnovexCore.EmergencyEventCallback emergencyEventCallback;
    CalnovexCore.SlaveDiscoveryCallback discoverySyncCallback;
    CalnovexCore.SlaveDiscoveryCallback discoveryAsyncCallback;
    CalnovexCore.RedundancyModeChangedCallback redundancyModeCallback;
    CalnovexCore.PDOFrameLossCallback pdoFrameLossCallback;
    CalnovexCore.SlavePreOpReconfigCallback preOpReconfigCallback;
    CalnovexCore.DCSyncLostCallback dcSyncLostCallback;
    CalnovexCore.CrashNotifyCallback crashCallback;
    private CalnovexCore.FoEProgressCallback foeProgressCallback;
    /**
     * Volatile so that the double-checked creation in events() publishes a fully built
     * MasterEvents to other threads.
     */
    private volatile MasterEvents events;

    /**
     * Lock used only by events() for its second null check.
     */
    private final Object eventsLock = new Object();
    private SlaveTopology slaveTopologyCache;

    /**
     * Per-master runner for the async API; created in the constructor and shut down first in
     * close().
     */
    private final AsyncGate asyncRunner;

    /**
     * Volatile because notifyProgress reads it on the async runner's thread while callers may
     * replace it from another.
     */
    private volatile InitProgressListener initProgressListener;
    /**
     * Holds the adapter lambda registered on events, not the caller's listener, so
     * setStateChangedListener can remove exactly what it added.
     */
    private MasterEvents.StateChangedListener stateChangedListener;
    /**
     * Both adapter names come from setNetwork or adoptOneStepInit; redundantNic is "" rather than
     * null when no redundant adapter is set.
     */
    private String primaryNic;
    private String redundantNic;

    /**
     * Written only when setNetwork fails, from Native.getLastError(); a later success does not
     * reset it.
     */
    private volatile int lastError = 0;

    /**
     * Ordered chains used by statesBetween: upward transitions pick from ascendingStates and
     * downward ones from descendingStates, so INIT can only be a downward target and OP only an
     * upward one.
     */
    private static final EcState[] ascendingStates = { EcState.PRE_OP, EcState.SAFE_OP, EcState.OP };
    private static final EcState[] descendingStates = { EcState.SAFE_OP, EcState.PRE_OP, EcState.INIT };

    /**
     * Time and count of the last DC calls that counted as resolving propagation delay, updated
     * together by recordDcPropagationResolved.
     */
    private final AtomicReference<Instant> dcResolvedAt = new AtomicReference<>();
    private final AtomicInteger dcResolveCounter = new AtomicInteger();

    /**
     * Compared with Native.getLastError() right after SetAllSlaveWatchdog or
     * SetAllSlavePdiWatchdog to tell a whole-batch rejection apart from other outcomes.
     */
    private static final int ERROR_INVALID_PARAMETER = 87;
    /**
     * Last-error value that setAllSlaveWatchdog treats as "some slaves were raised to a higher
     * timeout", which it logs as a warning.
     */
    private static final int WATCHDOG_CLAMPED = 536870929;

    /**
     * Static, so the first instance in the process gets instanceId 1, the next 2, and so on, even
     * when indices are reused.
     */
    private static final AtomicLong instanceCounter = new AtomicLong(0L);

    // Adapter name -> live master instances bound to it, keyed by instance token
    private static final Map<String, Map<Long, MasterInstanceToken>> nicBindings = new HashMap<>();
    /**
     * Every read and write of nicBindings, including pruning, happens inside this lock because the
     * maps are plain HashMaps.
     */
    private static final Object nicBindingsLock = new Object();

    /**
     * Builder state for validate() and build(): setENI sets eniPath and eniConfigured together,
     * and the ESI setters append to esiFiles.
     */
    private String eniPath;
    private final List<String> esiFiles = new ArrayList<>();
    private boolean autoStartupEnabled = false;
    private boolean eniConfigured = false;

    /**
     * Listener used by notifyProgress for the async operations; may be null, and a listener that
     * throws is logged and ignored.
     */
    public void setInitProgressListener(InitProgressListener l) {
        this.initProgressListener = l;
    }

    /**
     * Private so instances come only from the factories after native init succeeded; registering
     * with MasterEvents here makes this object reachable by emergencyCleanup and safeStopAll.
     */
    private EtherCATMaster(short masterIndex) {
        this.calnovexCore = CalnovexCore.INSTANCE;
        this.MasterIndex = masterIndex;
        this.instanceId = instanceCounter.incrementAndGet();
        this.asyncRunner = new AsyncGate(masterIndex);
        MasterEvents.initializeCallbacks();
        MasterEvents.registerMaster(masterIndex, this);
    }


    /**
     * Lets the native side choose the index. The value is a short, so a native 0xFFFF arrives as
     * -1 and, like 0, fails the <= 0 check and throws.
     */
    public static EtherCATMaster create() {
        short mi = CalnovexCore.INSTANCE.Initialize();
        if (mi <= 0) {
            throw new RuntimeException("EtherCAT 主站初始化失败, 返回值: " + mi + " (0/负数/0xFFFF 均为失败, 主站索引 1-based)");
        }
        return new EtherCATMaster(mi);
    }

    /**
     * The wrapper is built with the index native returns, which may differ from masterIndex; any
     * value <= 0 throws.
     */
    public static EtherCATMaster create(short masterIndex) {
        short mi = CalnovexCore.INSTANCE.InitializeSpecificMaster(masterIndex);
        if (mi <= 0) {
            throw new RuntimeException("EtherCAT 主站初始化失败, 主站编号: " + masterIndex + ", native 返回: " + mi);
        }
        return new EtherCATMaster(mi);
    }


    /**
     * Native EcInit does the whole setup from the JSON text; adoptOneStepInit then matches the
     * Java side (slave list, adapter names, bindings, started) to what native set up.
     */
    public static EtherCATMaster createFromJson(String configJson) {
        short mi = CalnovexCore.INSTANCE.EcInit(configJson);
        if (mi <= 0) {
            throw new RuntimeException("EtherCAT 一步初始化失败: native EcInit 返回 " + mi
                    + " (0/0xFFFF = JSON 解析失败、缺少 adapter、网卡绑定或状态切换失败)");
        }
        EtherCATMaster master = new EtherCATMaster(mi);
        master.adoptOneStepInit(configJson);
        return master;
    }

    /**
     * Native reads the file itself; Java reads it again only to pull the adapter names. If that
     * read fails, json stays "" and jsonText finds nothing, so primaryNic becomes null,
     * redundantNic "" and no binding is recorded.
     */
    public static EtherCATMaster createFromJsonFile(String jsonPath) {
        short mi = CalnovexCore.INSTANCE.EcInitFromFile(jsonPath);
        if (mi <= 0) {
            throw new RuntimeException(
                    "EtherCAT 从文件初始化失败: " + jsonPath + " (native 返回 " + mi + "; 0/0xFFFF = 文件不可读/超限/配置非法/初始化失败)");
        }
        EtherCATMaster master = new EtherCATMaster(mi);
        String json = "";
        try {
            json = new String(Files.readAllBytes(Paths.get(jsonPath)), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        master.adoptOneStepInit(json);
        return master;
    }

    /**
     * After EcInit: creates the slaves from the mapped count and records the adapters, as
     * setNetwork does. EcInit runs the cycle only for SAFE_OP or OP, and started follows it.
     */
    private void adoptOneStepInit(String json) {
        rebuildSlaveList(calnovexCore.GetMappedSlaveCount(MasterIndex));
        String red = jsonText(json, "redundant");
        // A missing "redundant" key becomes "", matching setNetwork, so redundantNic is never null
        // after this step.
        setNicNames(jsonText(json, "adapter"), red != null ? red : "");
        // registerInstance skips null or empty names, so a JSON without "adapter" records no
        // binding.
        registerInstance(primaryNic);
        registerInstance(redundantNic);
        // started is taken from the aggregated native state rather than assumed, because EcInit
        // may stop below SAFE_OP.
        EcState s = state();
        started = s == EcState.SAFE_OP || s == EcState.OP;
    }

    /**
     * Returns the first quoted string value for key, or null. For {"adapter": "eth0"} and key
     * "adapter" it returns eth0; a number, nested object or value with an embedded quote does not
     * match.
     */
    private static String jsonText(String json, String key) {
        java.util.regex.Matcher mt = java.util.regex.Pattern
                .compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return mt.find() ? mt.group(1) : null;
    }

    public short masterNumber() {
        return MasterIndex;
    }

    /**
     * Reads the first short of the native state block and keeps its low byte; for example a short
     * of 0x0108 gives 8 to EcState.fromValue. There is no checkUsable here, and a null pointer or
     * any exception yields EcState.NONE after a warning.
     */
    public EcState state() {
        try {
            Pointer p = calnovexCore.GetMasterState(MasterIndex);
            if (p != null && p != Pointer.NULL) {
                return EcState.fromValue(p.getShort(0) & 0xFF);
            }
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[状态] GetMasterState 返回空指针 (master=" + MasterIndex + "), 状态未知");
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[状态] 读取主站状态失败 (master=" + MasterIndex + "): "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return EcState.NONE;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Package-private check that lets collaborators test both flags without the exception thrown
     * by checkUsable.
     */
    boolean isDisposedOrClosing() {
        return disposed || closing;
    }

    /**
     * Reads 8 bytes at offset 16 of the state cache block; 0 means the cache pointer was not
     * available.
     */
    public long dcTime() {
        checkUsable();
        Pointer p = calnovexCore.GetMasterStateCache(MasterIndex);
        if (p == null || p == Pointer.NULL) {
            return 0L;
        }
        return p.getLong(16);
    }

    /**
     * Any Throwable, including an Error from the native binding, is rethrown as
     * IllegalStateException that keeps the cause.
     */
    public long getMasterDCTime() {
        checkUsable();
        try {
            return calnovexCore.GetMasterDCTime(MasterIndex);
        } catch (Throwable t) {
            throw new IllegalStateException("读取主站 DC 时间失败 (主站 " + MasterIndex + "): " + t, t);
        }
    }

    /**
     * The & 0xFFFF turns the native short into an unsigned index, so a raw -1 is returned as
     * 65535.
     */
    public int getReferenceClockSlaveIndex() {
        checkUsable();
        try {
            return calnovexCore.GetReferenceClockSlaveIndex(MasterIndex) & 0xFFFF;
        } catch (Throwable t) {
            throw new IllegalStateException("读取参考时钟从站索引失败 (主站 " + MasterIndex + "): " + t, t);
        }
    }

    /**
     * errorCnt and WKC share the diagnostics block: a 32-bit count at offset 16 and a 16-bit value
     * at offset 20; a null block gives 0.
     */
    public int errorCnt() {
        checkUsable();
        Pointer p = calnovexCore.GetDiagnosticsPointer(MasterIndex);
        if (p == null || p == Pointer.NULL) {
            return 0;
        }
        return p.getInt(16);
    }

    /**
     * Reads the 16-bit value at offset 2 of the state cache as unsigned; a null cache gives
     * NO_ERROR instead of throwing.
     */
    public EtherCATTypes.EcALState errorCode() {
        checkUsable();
        Pointer p = calnovexCore.GetMasterStateCache(MasterIndex);
        if (p == null || p == Pointer.NULL) {
            return EtherCATTypes.EcALState.NO_ERROR;
        }
        return EtherCATTypes.EcALState.fromValue(p.getShort(2) & 0xFFFF);
    }

    public short WKC() {
        checkUsable();
        Pointer p = calnovexCore.GetDiagnosticsPointer(MasterIndex);
        if (p == null || p == Pointer.NULL) {
            return 0;
        }
        return p.getShort(20);
    }

    public short primaryWkcRt() {
        checkUsable();
        return calnovexCore.GetPrimaryWkcRt(MasterIndex);
    }

    public short secondaryWkcRt() {
        checkUsable();
        return calnovexCore.GetSecondaryWkcRt(MasterIndex);
    }

    /**
     * hasDC, obits, obytes, ibits and ibytes all pass slave index 0 to the per-slave native
     * getters.
     */
    public boolean hasDC() {
        checkUsable();
        return calnovexCore.GetSlaveHasDC(MasterIndex, (short) 0);
    }

    public short obits() {
        checkUsable();
        return calnovexCore.GetSlaveOutputBits(MasterIndex, (short) 0);
    }

    public int obytes() {
        checkUsable();
        return calnovexCore.GetSlaveOutputBytes(MasterIndex, (short) 0);
    }

    public short ibits() {
        checkUsable();
        return calnovexCore.GetSlaveInputBits(MasterIndex, (short) 0);
    }

    public int ibytes() {
        checkUsable();
        return calnovexCore.GetSlaveInputBytes(MasterIndex, (short) 0);
    }

    /**
     * Only the low byte of the native link status is passed to EcLinkState.fromValue.
     */
    public EtherCATTypes.EcLinkState linkState() {
        checkUsable();
        return EtherCATTypes.EcLinkState.fromValue(calnovexCore.GetLinkStatus(MasterIndex) & 0xFF);
    }

    public byte divider(byte group) {
        checkUsable();
        return calnovexCore.GetGroupCycleDivider(MasterIndex, group);
    }

    /**
     * Only 0 is rejected; byte is signed, so values such as (byte) 200 arrive as negative and are
     * passed on unchecked.
     */
    public void divider(byte group, byte value) {
        checkUsable();
        if (value == 0) {
            throw new IllegalArgumentException("分频器必须大于 0");
        }
        calnovexCore.SetGroupCycleDivider(MasterIndex, group, value);
    }


    @Override
    public Iterator<Slave> iterator() {
        return Collections.unmodifiableList(slaveList).iterator();
    }

    /**
     * Counts distinct group numbers among the slaves, considering only groups below 8; for groups
     * {0, 0, 3} the result is 2. Each slave.group() call is made on the wrapper, and an empty list
     * returns 0 at once.
     */
    public byte activeGroupCount() {
        if (slaveList.isEmpty()) {
            return 0;
        }
        boolean[] used = new boolean[8];
        for (Slave slave : slaveList) {
            byte g = slave.group();
            if (g < 8) {
                used[g] = true;
            }
        }
        byte count = 0;
        for (int i = 0; i < 8; i++) {
            if (used[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Synchronized so two callers cannot each add a wrapper. The old wrapper is removed through
     * the events field without checkUsable, so passing null works even after close; a non-null
     * listener goes through events(), which throws once the master is closing or disposed.
     */
    public synchronized void setStateChangedListener(StateChangedListener listener) {
        MasterEvents.StateChangedListener oldListener = this.stateChangedListener;
        this.stateChangedListener = null;
        MasterEvents e = this.events;
        if (oldListener != null && e != null) {
            e.removeStateChangedListener(oldListener);
        }
        if (listener == null) {
            return;
        }
        MasterEvents eventsObj = this.events();
        // Converts the enum states to their raw byte values for the public StateChangedListener
        // signature.
        MasterEvents.StateChangedListener wrapper = (oldState, newState) -> listener.onStateChanged((byte) oldState.getValue(),
                (byte) newState.getValue());
        eventsObj.addStateChangedListener(wrapper);
        this.stateChangedListener = wrapper;
    }

    /**
     * Static and process-wide: after native closes the adapters, every master registered with
     * MasterEvents has started cleared. If the native call throws, the exception is swallowed and
     * no flag changes.
     */
    public static void emergencyCleanup() {
        try {
            CalnovexCore.INSTANCE.EmergencyCloseNics();
            MasterEvents.registeredMasters().forEach(m -> m.started = false);
        } catch (Exception ignored) {
        }
    }


    public boolean isStarted() {
        return started;
    }

    /**
     * Falls back in order: the mapped count for this master, then the scanned count (a native call
     * with no master index), then slaveList.size(). Any Throwable from native skips straight to
     * the list size.
     */
    public int slaveCount() {
        checkUsable();
        try {
            int n = calnovexCore.GetMappedSlaveCount(MasterIndex);
            if (n <= 0) {
                n = calnovexCore.GetScannedSlaveCount();
            }
            if (n > 0)
                return n;
        } catch (Throwable ignored) {
        }
        return slaveList.size();
    }

    private int currentSlaveCount() { return slaveCount(); }

    /**
     * Same unmodifiable view as iterator(); it reflects later rebuilds because it is a view, not a
     * copy.
     */
    public List<Slave> slaves() {
        return Collections.unmodifiableList(slaveList);
    }

    public MasterConfig config() {
        checkUsable();
        if (config == null) {
            config = new MasterConfig(this, MasterIndex);
        }
        return config;
    }

    public MasterDiagnosticsInfo diagnostics() {
        checkUsable();
        if (diagnostics == null) {
            diagnostics = new MasterDiagnosticsInfo(this, MasterIndex);
        }
        return diagnostics;
    }

    /**
     * Double-checked creation with eventsLock; disposeNative sets events back to null, but
     * checkUsable here prevents re-creation after close.
     */
    public MasterEvents events() {
        checkUsable();
        if (events == null) {
            synchronized (eventsLock) {
                if (events == null) {
                    events = new MasterEvents(this);
                }
            }
        }
        return events;
    }

    /**
     * Returns false instead of throwing when closing or disposed, or when the number is outside
     * 1..65535; numbers above 32767 are sent as negative shorts with the same 16 bits.
     */
    public boolean acknowledgeSlaveReplacement(int slaveNumber) {
        if (disposed || closing || slaveNumber <= 0 || slaveNumber > 0xFFFF) {
            return false;
        }
        try {
            return calnovexCore.AcknowledgeSlaveReplacement(MasterIndex, (short) slaveNumber);
        } catch (Exception ex) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[热插拔] AcknowledgeSlaveReplacement 失败: " + ex.getMessage());
            return false;
        }
    }

    public MasterObjectDictionary masterOD() {
        checkUsable();
        if (od == null) {
            od = new MasterObjectDictionary(this, MasterIndex);
        }
        return od;
    }

    private MailboxGatewayService mailboxGateway;

    /**
     * Building the gateway calls masterOD(), so asking for the gateway also creates the object
     * dictionary wrapper.
     */
    public MailboxGatewayService mailboxGateway() {
        checkUsable();
        if (mailboxGateway == null) {
            mailboxGateway = new MailboxGatewayService(this, masterOD());
        }
        return mailboxGateway;
    }

    public SlaveTopology slaveTopology() {
        checkUsable();
        if (slaveTopologyCache == null) {
            slaveTopologyCache = new SlaveTopology(this);
        }
        return slaveTopologyCache;
    }

    /**
     * Returns the process-wide default log view, not one scoped to this master, and works after
     * close.
     */
    public com.calnovex.ethercat.logging.LogManager.LogView logs() {
        return com.calnovex.ethercat.logging.LogManager.getInstance().getDefaultView();
    }

    /**
     * A native expected WKC of 0 makes it ask GetWkcExpectedMirror instead; any Throwable,
     * including a missing native entry, gives 0.
     */
    public short expectedWKC() {
        checkUsable();
        try {
            short wkc = calnovexCore.GetExpectedWKC(MasterIndex);
            if (wkc != 0)
                return wkc;
            return calnovexCore.GetWkcExpectedMirror(MasterIndex);
        } catch (UnsatisfiedLinkError ignored) {
            return 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public void expectedWKC(short value) {
        checkUsable();
        calnovexCore.SetExpectedWKC(MasterIndex, value);
    }

    public String primaryNicName() {
        return primaryNic;
    }

    public String redundantNicName() {
        return redundantNic;
    }

    /**
     * Package-private setter used after setup so primaryNicName and redundantNicName report what
     * was actually bound.
     */
    void setNicNames(String primary, String redundant) {
        this.primaryNic = primary;
        this.redundantNic = redundant;
    }

    /**
     * A result whose low 16 bits are all ones (65535 or -1) is normalized to -1. A result >= 0 is
     * taken as the slave count: the list is rebuilt, names are stored and both adapters are bound,
     * with "" skipped. On failure only lastError changes.
     */
    public int setNetwork(String primaryAdapter, String redundantAdapter) {
        checkUsable();
        String red = (redundantAdapter != null) ? redundantAdapter : "";
        int rc = calnovexCore.SetNetwork(MasterIndex, primaryAdapter, red);
        if ((rc & 0xFFFF) == 0xFFFF) {
            rc = -1;
        }
        if (rc >= 0) {
            rebuildSlaveList(rc);
            setNicNames(primaryAdapter, red);
            registerInstance(primaryAdapter);
            registerInstance(red);
        } else {
            this.lastError = Native.getLastError();
        }
        return rc;
    }

    public int getLastError() {
        return lastError;
    }

    public int setNetwork(String adapter) {
        return setNetwork(adapter, "");
    }

    /**
     * Compares low nibbles of the state codes and keeps, in chain order, each chain state strictly
     * past from and up to to. Equal codes give an empty list, which retryRemainingSteps treats as
     * "already there".
     */
    private static List<EcState> statesBetween(EcState from, EcState to) {
        List<EcState> steps = new ArrayList<>();
        int fi = from.getValue() & 0x0F;
        int ti = to.getValue() & 0x0F;
        if (ti > fi) {
            for (EcState s : ascendingStates) {
                int vi = s.getValue() & 0x0F;
                if (vi > fi && vi <= ti)
                    steps.add(s);
            }
        } else if (ti < fi) {
            for (EcState s : descendingStates) {
                int vi = s.getValue() & 0x0F;
                if (vi < fi && vi >= ti)
                    steps.add(s);
            }
        }
        return steps;
    }

    /**
     * Builds the lagging-slaves text for logs: at most 16 entries like #3(0x02,Error,AL=...), then
     * a tail such as ",+4站未列出" when 20 slaves lag. A slave whose state read throws is skipped and
     * not counted.
     */
    private String describeLaggingSlaves(EcState target) {
        try {
            if (slaveList == null || slaveList.isEmpty()) return "无(从站清单为空)";
            int targetCode = target.getValue() & 0x0F;
            StringBuilder sb = new StringBuilder();
            int shown = 0, total = 0;
            for (int i = 1; i <= slaveList.size(); i++) {
                int packedState;
                try {
                    packedState = calnovexCore.GetSlaveState(MasterIndex, (short) i) & 0xFF;
                } catch (Throwable t) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                            "[SetState] 读从站 " + i + " 状态失败 (该站记未知): "
                                    + t.getClass().getSimpleName() + ": " + t.getMessage());
                    continue;
                }
                // Bit 0x10 of the packed state is the error flag; only the low nibble is compared
                // with the target.
                int atCode = packedState & 0x0F;
                if (atCode != targetCode) {
                    total++;
                    if (shown < 16) {
                        if (sb.length() > 0) sb.append(',');
                        sb.append('#').append(i)
                                .append("(0x").append(String.format("%02X", atCode));
                        if ((packedState & 0x10) != 0) sb.append(",Error");
                        sb.append(",AL=").append(describeAlStatus(i));
                        sb.append(')');
                        shown++;
                    }
                }
            }
            if (total == 0) return "无(全部已到目标态)";
            if (total > shown) sb.append(",+").append(total - shown).append("站未列出");
            return sb.toString();
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[SetState] 汇总未到目标从站失败: "
                            + t.getClass().getSimpleName() + ": " + t.getMessage());
            return "未知(读取失败)";
        }
    }

    /**
     * Formats as "0x%04X", plus "=name" when ProtocolCodes knows the code; a failing read gives an
     * UNKNOWN text naming the exception class.
     */
    private String describeAlStatus(int slaveIndex) {
        try {
            int alCode = calnovexCore.GetSlaveALStatusCode(MasterIndex, (short) slaveIndex) & 0xFFFF;
            String name = ProtocolCodes.alStatusDescription(alCode);
            String hex = String.format("0x%04X", alCode);
            return hex + (name == null || name.isEmpty() ? "" : "=" + name);
        } catch (Throwable t) {
            return "UNKNOWN(读取失败:" + t.getClass().getSimpleName() + ")";
        }
    }

    /**
     * True only when slaveList is non-empty and every slave 1..n reports the target in its low
     * nibble. An empty list, any mismatch or any read failure gives false, so a doubtful recheck
     * never counts as success.
     */
    private boolean allSlavesAt(EcState target) {
        try {
            if (slaveList != null && !slaveList.isEmpty()) {
                int targetCode = target.getValue() & 0x0F;
                int count = slaveList.size();
                for (int i = 1; i <= count; i++) {
                    int state;
                    try {
                        state = calnovexCore.GetSlaveState(MasterIndex, (short) i) & 0xFF;
                    } catch (Throwable t) {
                        LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                                "[SetState] 退避前复核: 读从站 " + i + " 状态失败 → 复核按未到目标处理: "
                                        + t.getClass().getSimpleName() + ": " + t.getMessage());
                        return false;
                    }
                    if ((state & 0x0F) != targetCode) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[SetState] 退避前复核逐站 AL 状态失败, 按'复核仍在非目标'处理: "
                            + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * When state() gives NONE, the raw state pointer is read again to tell a null pointer apart
     * from a zero value in the log text. Otherwise it returns "CURRENT→TARGET", which can still
     * read "NONE→..." when the raw value is non-zero.
     */
    private String describeStartState(EcState target) {
        EcState current = state();
        String toName = String.format("0x%02X", target.getValue() & 0x0F);
        if (current == null || current == EcState.NONE) {
            try {
                Pointer mp = calnovexCore.GetMasterState(MasterIndex);
                if (mp == null || mp == Pointer.NULL) {
                    return toName + " (起点态未知 — 主站状态字段未发布)";
                }
                if ((mp.getShort(0) & 0xFFFF) == 0) {
                    return toName + " (起点态未知 — 主站态无法确认（存在失联/无应答从站）)";
                }
            } catch (Exception ignored) {
                return toName + " (起点态未知 — 主站状态字段未发布)";
            }
        }
        return current.name() + "→" + target.name();
    }

    /**
     * Continues from the confirmed aggregated state instead of repeating the whole sequence: each
     * remaining step runs through SetStateWithStartup in order. An unknown or BOOT state, a BOOT
     * target, or an empty step list falls back to one full SetStateSequence call.
     */
    private boolean retryRemainingSteps(EcState target, int timeoutMs) {
        EcState current = state();
        EcState targetEs = EcState.fromValue(target.getValue() & 0x0F);
        if (current == null || current == EcState.NONE || current == EcState.BOOT || targetEs == EcState.BOOT) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[SetState] 重试续跑: 已确认态=" + current + " 不在标准状态链上"
                            + " (Boot/未发布), 无法只重试失败步 → 回退整段 SetStateSequence (master="
                            + MasterIndex + ")");
            return calnovexCore.SetStateSequence(MasterIndex, target.getValue(), timeoutMs);
        }
        EcState currentEs = EcState.fromValue(current.getValue() & 0x0F);
        List<EcState> steps = statesBetween(currentEs, targetEs);
        if (steps.isEmpty()) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[SetState] 重试续跑: 已确认态 " + currentEs.name() + " 已是目标 " + targetEs.name()
                            + ", 改由 native 复核 (不重跑状态步, master=" + MasterIndex + ")");
            return calnovexCore.SetStateSequence(MasterIndex, target.getValue(), timeoutMs);
        }
        StringBuilder sb = new StringBuilder();
        for (EcState s : steps) { if (sb.length() > 0) sb.append("→"); sb.append(s.name()); }
        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                "[SetState] 重试续跑: 已确认态 " + currentEs.name() + " → 目标 " + targetEs.name()
                        + ", 只续跑 [" + sb + "] (不整段重跑, per-step 预算 " + timeoutMs
                        + "ms, master=" + MasterIndex + ")");
        // The budget is checked only before each step, and each step gets the full timeoutMs, so
        // one slow step can take the total past the budget.
        long startMs = System.currentTimeMillis();
        for (EcState step : steps) {
            long used = System.currentTimeMillis() - startMs;
            if (used >= timeoutMs) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "[SetState] 重试续跑预算耗尽: 已用 " + used
                                + "ms 达预算 " + timeoutMs + "ms, 停在状态步 " + step.name()
                                + ", 未到目标从站 " + describeLaggingSlaves(target)
                                + " (master=" + MasterIndex + ")");
                return false;
            }
            boolean ok;
            try {
                ok = calnovexCore.SetStateWithStartup(MasterIndex, step.getValue(), timeoutMs);
            } catch (Throwable t) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "[SetState] 重试续跑状态步 " + step.name() + " 抛异常: "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
                ok = false;
            }
            if (!ok) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "[SetState] 重试续跑失败: 状态步 " + step.name() + " 未确认到达, 未到目标从站 "
                                + describeLaggingSlaves(target) + " (master=" + MasterIndex + ")");
                return false;
            }
        }
        return true;
    }

    /**
     * Exceptions raised while building or writing the warning are logged at DEBUG so they do not
     * break setState.
     */
    private void logRetryFailure(int attempt, long elapsedMs, EcState target, boolean willRetry) {
        try {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[SetState] 重试可见化: 第 " + attempt + "/3 次尝试失败"
                            + ", 本段耗时 " + elapsedMs + "ms"
                            + ", 失败状态步 " + describeStartState(target)
                            + ", 未到目标从站 " + describeLaggingSlaves(target)
                            + ", " + (willRetry ? "将只续跑失败步 (不整段重跑)" : "无剩余重试, 如实失败")
                            + " (master=" + MasterIndex + ")");
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[SetState] 写重试告警失败: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Returns true when native confirms the target, or when a per-slave recheck finds every slave
     * already there; false when attempts are exhausted, one attempt uses the whole timeout, the
     * thread is interrupted, or the OP grace wait fails.
     */
    public boolean setState(EcState state) {
        checkUsable();
        int station;
        try {
            station = (slaveList != null) ? slaveList.size() : 0;
        } catch (Throwable t) {
            station = 0;
        }
        // An empty slave list still counts as one station, so the timeout below has a floor tied
        // to at least one slave.
        if (station <= 0) station = 1;
        // Sums the positive startup-parameter counts of all slaves; any Throwable resets the sum
        // to 0 instead of keeping a partial value.
        int startupCount = 0;
        try {
            for (int i = 1; i <= station; i++) {
                int c = calnovexCore.GetStartupParameterCount(MasterIndex, (short) i);
                if (c > 0) startupCount += c;
            }
        } catch (Throwable t) {
            startupCount = 0;
        }
        // Example with 3 slaves, 4 startup parameters and target OP: budget 4000+4*2500=14000,
        // timeout max(4000,15000)=15000, raised to 30000 for OP, so
        // timeoutMs=min(45000,max(30000,14000))=30000. With 10 slaves the 50000 is capped at
        // 45000.
        long budgetMs = 4000L + startupCount * 2500L;
        long timeout = Math.max(4000L, station * 5000L);
        if (state == EcState.OP) {
            timeout = Math.max(timeout, 30000L);
        }
        int timeoutMs = (int) Math.min(45000L, Math.max(timeout, budgetMs));
        final int retries = 3;
        int alConfirmed = 0;
        retryLoop:
        for (int i = 1; alConfirmed != 0 || i <= retries; i++) {
            long sw = System.currentTimeMillis();
            boolean ok;
            if (alConfirmed != 0) {
                ok = true;
            } else {
                try {
                    // Only the first attempt runs the full native sequence; later attempts resume
                    // from the state already reached through retryRemainingSteps.
                    ok = (i <= 1)
                            ? calnovexCore.SetStateSequence(MasterIndex, state.getValue(), timeoutMs)
                            : retryRemainingSteps(state, timeoutMs);
                } catch (Throwable t) {
                    ok = false;
                    LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                            "[SetState] 第 " + i + "/3 次尝试抛异常: "
                                    + t.getClass().getSimpleName() + ": " + t.getMessage());
                }
            }
            long elapsed = System.currentTimeMillis() - sw;
            if (ok) {
                // The PDO thread start is tried only for SAFE_OP or OP and only while
                // started is false. A false result from D_1592 is only logged, and
                // setState still returns true.
                if ((state == EcState.SAFE_OP || state == EcState.OP) && !started) {
                    if (CalnovexCoreInternal.INSTANCE.D_1592(MasterIndex)) {
                        started = true;
                    } else {
                        LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                                "[SetState] PDO 线程未启动: native 启动 BOOL 入口返回 FALSE"
                                        + " (线程 owner 未全部建立, 可重试), master=" + MasterIndex);
                    }
                }
                return true;
            }
            // Native may report failure while every slave already reports the target; this recheck
            // turns that case into success without backoff.
            if (allSlavesAt(state)) {
                LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                        "[SetState] 复核已在目标 (首次失败未被掩盖): 第 " + i + "/3 次尝试 native 判失败"
                                + " (本段耗时 " + elapsed + "ms), 但逐站 AL 实测全部已在 " + state
                                + " → 跳过退避与重试, 按成功收口 (master=" + MasterIndex + ")");
                alConfirmed = 1;
            } else {
                // Planned retry is logged before deciding; an attempt that used the whole
                // timeoutMs returns false at once, skipping backoff and the OP grace wait.
                boolean willRetry = i < retries && elapsed < timeoutMs;
                logRetryFailure(i, elapsed, state, willRetry);
                if (elapsed >= timeoutMs) return false;
                if (i < retries) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                            "[SetState] 复核仍在非目标: 第 " + i + "/3 次尝试失败后逐站 AL 实测仍未全部到 " + state
                                    + " (未到站: " + describeLaggingSlaves(state) + ")"
                                    + ", 按既有 1500ms 退避后续跑 (master=" + MasterIndex + ")");
                    // After each slice allSlavesAt is checked, so the backoff ends early on
                    // success. When the 1500 ms are used up, continue retryLoop starts the next
                    // attempt. An interrupt restores the flag and returns false.
                    long backoffStart = System.currentTimeMillis();
                    // Back off in short slices; stop early once every slave reports the target state
                    do {
                        if (System.currentTimeMillis() - backoffStart >= RETRY_BACKOFF_MS) {
                            continue retryLoop;
                        }
                        int slice = (int) Math.min(POLL_INTERVAL_MS, Math.max(0L, RETRY_BACKOFF_MS - (System.currentTimeMillis() - backoffStart)));
                        if (slice <= 0) {
                            continue retryLoop;
                        }
                        try { Thread.sleep(slice); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return false; }
                    } while (!allSlavesAt(state));
                    LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                            "[SetState] 复核已在目标 (退避期间复核到目标, 首次失败未被掩盖): 第 " + i + "/3 次尝试失败后 "
                                    + (System.currentTimeMillis() - backoffStart) + "ms 内逐站 AL 实测已全部到 "
                                    + state + " → 提前结束 1500ms 退避, 按成功收口 (master=" + MasterIndex + ")");
                    alConfirmed = 1;
                    continue;
                }
                // Reached after the third failed attempt; the loop then ends because i becomes 4
                // and alConfirmed is still 0.
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "[SetState] 重试耗尽且复核仍在非目标: 3 次 native 尝试均已失败, 退避前逐站 AL 复核 仍未全部到 "
                                + state + " (未到站: " + describeLaggingSlaves(state) + ")"
                                + ", 不再重试 (不放宽判据), master=" + MasterIndex);
            }
        }

        // OP target: slaves still converging after a watchdog-related demote get a wall-clock grace period
        if (state == EcState.OP) {
            // The grace wait is entered only for OP with a positive slave count, an aggregated
            // state other than OP, no hard error and a positive probeDemoteGrace; a slave-count
            // failure skips it.
            int total = 0;
            try {
                total = currentSlaveCount();
            } catch (Exception ex) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "[SetState] grace 入口取从站数失败 (跳过 grace 等待): "
                                + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
            if (total > 0 && state() != EcState.OP && probeHardStateError(total) == null
                    && probeDemoteGrace(total)) {

                LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                        "[SetState] OP 目标: 检测到从站在 0x001F-demote grace 内 "
                                + "(合法 FreeRun 后台收敛), 按墙钟等待至多 10"
                                + "s 让其追上 (不改 WKC/不 SKIP/不缩拓扑, "
                                + "超 grace 或硬错误如实失败)");
                long start = System.currentTimeMillis();
                long lastReassertMs = -1;
                // Each 200 ms poll checks for a hard error first (fail), then for aggregated OP
                // (start the cycle if needed and succeed), then pushes OP again at most every 1500
                // ms.
                while (System.currentTimeMillis() - start < DEMOTE_GRACE_MS) {
                    String hard = probeHardStateError(total);
                    if (hard != null) {
                        LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                                "[SetState] 状态切换失败 (OP demote-grace 等待中检出硬错误): " + hard);
                        try {
                            for (short ssi = 1; ssi <= total; ssi++) {
                                calnovexCore.GetSlaveState(MasterIndex, ssi);
                            }
                        } catch (Exception ignored) {
                        }
                        return false;
                    }
                    if (state() == EcState.OP) {
                        LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                                "[SetState] OP 目标: 0x001F-demote 从站在墙钟 grace 内已收敛, 聚合达 OP (等待 "
                                        + (System.currentTimeMillis() - start) + "ms), 切换成功");
                        // Same start rule as the main success path, but an exception from D_1592
                        // is caught and logged here instead of escaping setState.
                        if (!started) {
                            try {
                                if (CalnovexCoreInternal.INSTANCE.D_1592(MasterIndex)) {
                                    started = true;
                                    LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                                            "[SetState] PDO 线程已启动 (grace 收敛后, master="
                                                    + MasterIndex + ")");
                                } else {
                                    LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                                            "[SetState] grace 收敛后 PDO 线程未启动: native 启动 BOOL 入口返回 FALSE"
                                                    + " (线程 owner 未全部建立, 可重试), master=" + MasterIndex);
                                }
                            } catch (Exception ex) {
                                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                                        "[SetState] grace 收敛后 DLL.Start 异常: "
                                                + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                            }
                        }
                        return true;
                    }
                    long elapsed = System.currentTimeMillis() - start;
                    // lastReassertMs starts at -1, so OP is pushed again at once on the first poll
                    // and then whenever 1500 ms have passed since the last push.
                    if (lastReassertMs < 0 || elapsed - lastReassertMs >= 1500) {
                        lastReassertMs = elapsed;
                        try {
                            EcState from = state();
                            // NONE is looked up as SAFE_OP for the timeout table, and any timeout
                            // of 1000 ms or less is raised to 5000 ms for the re-push.
                            if (from == EcState.NONE) from = EcState.SAFE_OP;
                            int dt = transitionTimeout(from, state);
                            if (dt <= 1000) dt = 5000;
                            boolean nativeOk = calnovexCore.SetStateSequence(MasterIndex, state.getValue(), dt);
                            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                                    "[SetState] OP demote-grace: 周期重推 OP"
                                            + " (elapsed=" + elapsed + "ms, native 返回=" + nativeOk + ", 等聚合达 OP)");
                        } catch (Exception rx) {
                            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                                    "[SetState] OP demote-grace 周期重推异常 (继续等): "
                                            + rx.getClass().getSimpleName() + ": " + rx.getMessage());
                        }
                    }
                    try { Thread.sleep(POLL_INTERVAL_MS); } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "[SetState] OP 目标: 0x001F-demote 从站超墙钟 grace (10"
                                + "s) 仍未收敛到 OP, 如实判失败 (不豁免)");
            }
        }

        // Common failure exit, reached after exhausted attempts, a skipped grace wait or an
        // expired one; the ESI warning text is appended.
        LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[SetState] 状态切换失败 (重试耗尽且复核仍在非目标: 3 次尝试, 目标: " + state + ")"
                        + EsiRegistry.getMissingEsiWarning());
        return false;
    }

    public CompletableFuture<Boolean> setStateAsync(EcState state) {
        return setStateAsync(state, null);
    }

    /**
     * Runs setState on this master's AsyncGate; progress goes out before and after, and the future
     * completes with setState's result.
     */
    public CompletableFuture<Boolean> setStateAsync(EcState state,
            Consumer<String> onProgress) {
        return asyncRunner.runAsync("SetState", () -> {
            notifyProgress(onProgress, "正在切换状态 → " + state + "…");
            boolean ok = setState(state);
            notifyProgress(onProgress, ok ? "已切换到 " + state : "切换到 " + state + " 失败");
            return ok;
        });
    }

    /**
     * Both the instance InitProgressListener and the per-call consumer get every message; an
     * exception from either is logged at DEBUG and swallowed so it cannot fail the async task.
     */
    private void notifyProgress(Consumer<String> onProgress, String message) {
        InitProgressListener listener = this.initProgressListener;
        if (listener != null) {
            try {
                listener.onProgress(message);
            } catch (Throwable t) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "[AsyncApi] InitProgressListener 异常 (忽略): "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        if (onProgress != null) {
            try {
                onProgress.accept(message);
            } catch (Throwable t) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "[AsyncApi] progress 回调异常 (忽略): "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
    }

    /**
     * Runs build() on the async gate; the final progress text uses the result's success flag,
     * slave count and message.
     */
    public CompletableFuture<BuildResult> buildAsync(Consumer<String> onProgress) {
        return asyncRunner.runAsync("Build", () -> {
            notifyProgress(onProgress, "开始构建 EtherCAT 主站 (验证→加载ENI→扫描→配置)…");
            BuildResult r = build();
            notifyProgress(onProgress,
                    r.success ? "主站构建完成, 从站数量: " + r.slaveCount
                            : "主站构建失败: " + r.message);
            return r;
        });
    }

    public CompletableFuture<BuildResult> buildAsync() {
        return buildAsync(null);
    }

    public CompletableFuture<Integer> setNetworkAsync(String primaryAdapter, String redundantAdapter) {
        return asyncRunner.runAsync("SetNetwork", () -> setNetwork(primaryAdapter, redundantAdapter));
    }

    /**
     * Static and not tied to any master: the adapter name is checked on the calling thread, so an
     * empty name throws before a future exists.
     */
    public static CompletableFuture<Integer> scanAsync(String adapterName, String filter) {
        if (adapterName == null || adapterName.isEmpty()) {
            throw new IllegalArgumentException("适配器名称不能为空");
        }
        return AsyncGate.runScan("Scan",
                () -> CalnovexCore.INSTANCE.ScanSlaveInfo(adapterName, filter));
    }

    public static CompletableFuture<Integer> scanAsync(String adapterName) {
        return scanAsync(adapterName, null);
    }

    /**
     * True at the first slave reporting either watchdog AL code; otherwise true when any slave
     * sits in SAFE_OP. A slave whose reads throw is skipped, and an outer exception returns
     * whatever was found so far.
     */
    private boolean probeDemoteGrace(int total) {
        boolean anySafeOp = false;
        try {
            for (short s = 1; s <= total; s++) {
                int code;
                int state;
                try {
                    code = calnovexCore.GetSlaveALStatusCode(MasterIndex, s) & 0xFFFF;
                    state = calnovexCore.GetSlaveState(MasterIndex, s) & 0x0F;
                } catch (Exception skip) {
                    continue;
                }
                if (code == INVALID_WATCHDOG_CODE || code == SYNC_MANAGER_WATCHDOG_CODE) {
                    return true;
                }
                if (state == (EcState.SAFE_OP.getValue() & 0x0F)) {
                    anySafeOp = true;
                }
            }
            return anySafeOp;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[SetState] probeSlaveDemoteGrace 探测异常 (退化为不等 grace): "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
            return anySafeOp;
        }
    }

    /**
     * Returns a message for the first slave whose state nibble is 0, or whose error bit is set
     * with an AL code that is neither 0 nor a watchdog code; null otherwise. For stateBits 0x14
     * the state is 4 with the error bit set.
     */
    private String probeHardStateError(int total) {
        try {
            for (short s = 1; s <= total; s++) {
                int stateBits;
                int code;
                int stateValue;
                boolean stateError;
                try {
                    stateBits = calnovexCore.GetSlaveState(MasterIndex, s) & 0xFF;
                    code = calnovexCore.GetSlaveALStatusCode(MasterIndex, s) & 0xFFFF;
                    stateValue = stateBits & 0x0F;
                    stateError = (stateBits & 0x10) != 0;
                } catch (Exception skip) {
                    continue;
                }
                if (stateValue == 0) {
                    return "从站 " + s + " 掉站/不响应 (state=0)";
                }
                if (stateError && code != 0 && code != INVALID_WATCHDOG_CODE
                        && code != SYNC_MANAGER_WATCHDOG_CODE) {
                    String codeStr = ProtocolCodes.alStatusDescription(code);
                    return "从站 " + s + " 致命 AL 错误 (state=0x" + String.format("%02X", stateBits)
                            + ", ALstatuscode=0x" + String.format("%04X", code)
                            + "=" + codeStr + ", 非 0x001F-demote)";
                }
            }
            return null;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[SetState] probeHardStateError 探测异常 (本周期不判硬错误): "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    private static int transitionTimeout(EcState from, EcState to) {
        return com.calnovex.ethercat.data.EtherCATTypes.EsmTimeouts.getTransitionTimeout(from.getValue(), to.getValue());
    }


    /**
     * started follows the D_1592 result directly, so a false result also clears a flag that was
     * true before.
     */
    public void start() {
        checkUsable();
        if (CalnovexCoreInternal.INSTANCE.D_1592(MasterIndex)) {
            started = true;
        } else {
            started = false;
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[start] PDO 线程未启动: native 启动 BOOL 入口返回 FALSE"
                            + " (线程 owner 未全部建立, native 未改写句柄, 可重试),"
                            + " master=" + MasterIndex);
        }
    }

    /**
     * Silently does nothing when closing, disposed or not started; a false D_1593 result keeps
     * started true so the call can be repeated.
     */
    public void stop() {
        if (disposed || closing || !started)
            return;
        if (CalnovexCoreInternal.INSTANCE.D_1593(MasterIndex)) {
            started = false;
        } else {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[stop] PDO 线程未停止: native 停止 BOOL 入口返回 FALSE"
                            + " (线程 owner 未全部回收, started 保持 true, 可重试),"
                            + " master=" + MasterIndex);
        }
    }


    /**
     * Slave numbers are 1-based: number n maps to slaveList index n-1, and the exception message
     * gives the valid range.
     */
    public Slave getSlave(int slaveNumber) {
        checkUsable();
        if (slaveNumber < 1 || slaveNumber > slaveList.size()) {
            throw new IndexOutOfBoundsException("从站编号超出范围: " + slaveNumber + ", 有效范围: 1-" + slaveList.size());
        }
        return slaveList.get(slaveNumber - 1);
    }

    /**
     * Returns null instead of throwing for sync managers outside 0..7, slave numbers below 1, or a
     * native failure; the length is read as unsigned 16-bit.
     */
    public Integer slaveSmLength(int slaveNumber, int syncManager) {
        checkUsable();
        if (syncManager < 0 || syncManager > 7 || slaveNumber < 1)
            return null;
        try {
            return calnovexCore.GetSlaveSMLength(MasterIndex, (short) slaveNumber, (byte) syncManager) & 0xFFFF;
        } catch (Throwable e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[slaveSmLength] 从站 " + slaveNumber + " SM" + syncManager
                            + " 长度不可用: " + e.getClass().getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Any non-zero native code is logged with its description and returned unchanged; build()
     * sends ENI text the same way but treats only negative codes as failure.
     */
    public int loadConfigJson(String json) {
        checkUsable();
        int ec = calnovexCore.CalnovexCoreInvokeText(MasterIndex, 1146246179,
                json, 1, 0, 0);
        if (ec != 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[loadConfigJson] 主站 " + MasterIndex + " 配置加载失败: " + ec + " —— "
                            + ProtocolCodes.resultDescription(ec));
        }
        return ec;
    }

    /**
     * Slave 0 selects one native command for all slaves; any other value passes that slave number
     * with a different command code.
     */
    public int autoConfigureSM(short slave1based) {
        checkUsable();
        if (slave1based == 0) {
            return calnovexCore.CalnovexCoreInvoke(MasterIndex, 1146246180, 0, 0, 0);
        }
        return calnovexCore.CalnovexCoreInvoke(MasterIndex, 1146246181,
                slave1based, 0, 0);
    }

    /**
     * Result of readStartupSnapshot; generation and revision are what replaceStartupSnapshot
     * expects back for its version check.
     */
    public static final class StartupSnapshot {
        public final CalnovexCore.StartupParam[] params;
        public final int generation;
        public final long revision;
        public final int sourceFlags;

        StartupSnapshot(CalnovexCore.StartupParam[] p,
                int g, long r, int f) { params = p; generation = g; revision = r; sourceFlags = f; }
    }

    /**
     * Starts with a capacity of at least 1. If native fails and reports a required count larger
     * than the capacity, it tries once more with that count; any other failure logs and returns
     * null. On success only the first count entries, clamped to 0..capacity, are returned.
     */
    public StartupSnapshot readStartupSnapshot(short slave1based) {
        checkUsable();
        int cap = Math.max(1, calnovexCore.GetStartupParameterCount(MasterIndex, slave1based));
        IntByReference countRef = new IntByReference(0);
        IntByReference genRef = new IntByReference(0);
        LongByReference revRef = new LongByReference(0L);
        IntByReference flagsRef = new IntByReference(0);
        for (int attempt = 0; attempt < 2; attempt++) {
            CalnovexCore.StartupParam[] buf =
                    (CalnovexCore.StartupParam[]) new CalnovexCore.StartupParam().toArray(cap);
            int ec = calnovexCore.ReadStartupSnapshot(MasterIndex, slave1based,
                    buf, cap, countRef, genRef, revRef, flagsRef);
            if (ec == 0) {
                int n = Math.max(0, Math.min(countRef.getValue(), cap));
                CalnovexCore.StartupParam[] out = new CalnovexCore.StartupParam[n];
                System.arraycopy(buf, 0, out, 0, n);
                return new StartupSnapshot(out, genRef.getValue(),
                        revRef.getValue(), flagsRef.getValue());
            }
            int required = countRef.getValue();
            if (required <= cap || required <= 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "[启动参数] 读取快照失败 (ReadStartupSnapshot rc=" + ec + " = "
                                + ProtocolCodes.resultDescription(ec)
                                + ", required=" + required + ", capacity=" + cap
                                + "), master=" + MasterIndex + ", slave=" + slave1based);
                return null;
            }
            // Only one enlargement happens: if the second try also fails with a larger requirement
            // the loop ends and null is returned.
            cap = required;
        }
        return null;
    }

    /**
     * Sends a contiguous native copy of params with the caller's generation and revision; a
     * non-zero native result is logged and turns into false.
     */
    public boolean replaceStartupSnapshot(short slave1based,
            CalnovexCore.StartupParam[] params,
            int generation, long revision,
            LongByReference outRevision) {
        checkUsable();
        if (params == null) {
            throw new IllegalArgumentException("params 不能为 null");
        }
        CalnovexCore.StartupParam[] arr = copyStartupParams(params);
        int ec = calnovexCore.ReplaceStartupSnapshot(MasterIndex, slave1based, arr, params.length,
                generation, revision, outRevision);
        if (ec != 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[启动参数] 原子替换失败 (ReplaceStartupSnapshot rc=" + ec
                            + " = "
                            + ProtocolCodes.resultDescription(ec)
                            + ", master=" + MasterIndex + ", slave=" + slave1based
                            + ", count=" + params.length
                            + "); 代际/版本不匹配时不半写");
            return false;
        }
        return true;
    }

    /**
     * A null element throws before anything reaches native. Data copies only as many bytes as both
     * arrays hold, while DataLen is copied as given.
     */
    private static CalnovexCore.StartupParam[] copyStartupParams(CalnovexCore.StartupParam[] params) {
        CalnovexCore.StartupParam[] arr =
                (CalnovexCore.StartupParam[]) new CalnovexCore.StartupParam().toArray(params.length);
        for (int i = 0; i < params.length; i++) {
            CalnovexCore.StartupParam src = params[i], dst = arr[i];
            if (src == null) {
                throw new IllegalArgumentException("params[" + i + "] 不能为 null");
            }
            dst.Index = src.Index;
            dst.SubIndex = src.SubIndex;
            if (src.Data != null) {
                System.arraycopy(src.Data, 0, dst.Data, 0,
                        Math.min(src.Data.length, dst.Data.length));
            }
            dst.DataLen = src.DataLen;
            dst.Transition = src.Transition;
            dst.Timing = src.Timing;
            dst.Priority = src.Priority;
            dst.CompleteAccess = src.CompleteAccess;
            dst.IsRegisterWrite = src.IsRegisterWrite;
        }
        return arr;
    }

    /**
     * Slave 0 is passed to ClearStartupParameters.
     */
    public int clearAllStartupParameters() {
        checkUsable();
        return calnovexCore.ClearStartupParameters(MasterIndex, (short) 0);
    }

    /**
     * Turns the indices into one-bit masks: smIndex 2 and transitionIndex 3 send 4 and 8. Java
     * uses only the low five bits of a shift count.
     */
    public int applyStartupParametersAll(byte smIndex, byte transitionIndex) {
        checkUsable();
        return calnovexCore.CalnovexCoreInvoke(MasterIndex, 1146246182, 0,
                1 << smIndex, 1 << transitionIndex);
    }


    private void recordDcPropagationResolved() {
        dcResolvedAt.set(Instant.now());
        dcResolveCounter.incrementAndGet();
    }

    public Instant dcPropagationDelayResolvedAtUtc() {
        return dcResolvedAt.get();
    }

    public int dcPropagationDelayResolveCount() {
        return dcResolveCounter.get();
    }

    public void setMasterDCCycleTime(int dcCycleTimeNs) {
        checkUsable();
        calnovexCore.SetMasterDCCycleTime(MasterIndex, dcCycleTimeNs);
    }

    /**
     * Counts as resolved only for rc > 0, while autoCalculateDCShift and updatePropagationDelays
     * count any rc >= 0.
     */
    public int configureDCAll(int mode, int dcCycle) {
        checkUsable();
        int rc = calnovexCore.ConfigureDCAll(MasterIndex, mode, dcCycle);
        if (rc > 0) recordDcPropagationResolved();
        return rc;
    }

    public int autoCalculateDCShift() {
        checkUsable();
        int rc = calnovexCore.AutoCalculateDCShift(MasterIndex);
        if (rc >= 0) recordDcPropagationResolved();
        return rc;
    }

    public void enableDriftCompensation(boolean enable, int gain, int interval) {
        checkUsable();
        calnovexCore.EnableDriftCompensation(MasterIndex, enable, gain, interval);
    }

    public void setDCAutoShiftEnabled(boolean enabled) {
        checkUsable();
        calnovexCore.SetDCAutoShiftEnabled(MasterIndex, enabled);
    }

    public boolean getDCAutoShiftEnabled() {
        checkUsable();
        return calnovexCore.GetDCAutoShiftEnabled(MasterIndex);
    }

    public int maxPropagationDelay() {
        checkUsable();
        return calnovexCore.GetMaxPropagationDelay(MasterIndex);
    }

    public void setSyncWindowThreshold(int threshold) {
        checkUsable();
        calnovexCore.SetSyncWindowThreshold(MasterIndex, threshold);
    }

    public int syncWindowThreshold() {
        checkUsable();
        return calnovexCore.GetSyncWindowThreshold(MasterIndex);
    }

    public int maxSyncDifference() {
        checkUsable();
        return calnovexCore.GetMaxSyncDifference(MasterIndex);
    }

    public boolean isAllSlavesInSync() {
        checkUsable();
        return calnovexCore.IsAllSlavesInSync(MasterIndex);
    }

    public int updatePropagationDelays() {
        checkUsable();
        int rc = calnovexCore.UpdatePropagationDelays(MasterIndex);
        if (rc >= 0) recordDcPropagationResolved();
        return rc;
    }

    public void enableContinuousMeasurement(boolean enable, int interval) {
        checkUsable();
        calnovexCore.EnableContinuousMeasurement(MasterIndex, enable, interval);
    }

    public boolean lockIOmap() {
        checkUsable();
        return calnovexCore.LockIOmap(MasterIndex);
    }

    public void unlockIOmap() {
        checkUsable();
        calnovexCore.UnlockIOmap(MasterIndex);
    }

    public void setMutexProtection(boolean enabled) {
        checkUsable();
        calnovexCore.SetMutexProtection(MasterIndex, enabled);
    }

    public boolean mutexProtection() {
        checkUsable();
        return calnovexCore.GetMutexProtection(MasterIndex);
    }

    /**
     * Accepts 0..2, and mode 1 is refused whenever os.name contains "windows". The native setting
     * takes no master index.
     */
    public boolean setRedProcessdata(int mode) {
        checkUsable();
        if (mode < 0 || mode > 2) {
            return false;
        }
        if (mode == 1 && System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            return false;
        }
        calnovexCore.SetRedProcessdata(mode);
        return true;
    }

    /**
     * No checkUsable and no master index: this reads the same native value that setRedProcessdata
     * sets.
     */
    public int redProcessdata() {
        return calnovexCore.GetRedProcessdata();
    }

    public CalnovexCore.RedundancyStatus redundancyStatus() {
        checkUsable();
        // Creates a new Diagnostics helper for this index on each call.
        return new Diagnostics(MasterIndex).getRedundancyStatus();
    }

    public boolean checkRedundancyHealth() {
        checkUsable();
        return calnovexCore.CheckRedundancyHealth(MasterIndex);
    }

    public int redundancyRingMode() {
        checkUsable();
        return calnovexCore.GetRedundancyRingMode(MasterIndex);
    }

    public int ringMode() {
        return redundancyRingMode();
    }

    public EtherCATTypes.PhyLinkState secondaryFrameLinkState() {
        checkUsable();
        return EtherCATTypes.PhyLinkState.fromValue(calnovexCore.GetSecondaryFrameLinkState(MasterIndex));
    }

    public boolean secondaryLinkStatus() {
        checkUsable();
        return calnovexCore.IsSecondaryFrameLinkHealthy(MasterIndex);
    }

    public void setCycleTime(int cycleTime) {
        checkUsable();
        calnovexCore.SetMasterLoopCycleTime(MasterIndex, cycleTime);
    }

    int timingMode() {
        checkUsable();
        return calnovexCore.GetTimingMode(MasterIndex);
    }

    public boolean setCpuAffinity(int core) {
        checkUsable();
        return calnovexCore.SetMasterCpuAffinity(MasterIndex, core);
    }

    boolean setPdoThreadCpuAffinity(int core) {
        checkUsable();
        return calnovexCore.SetPDOThreadCpuAffinity(MasterIndex, core);
    }

    public SoftRealtimeStatus applySoftRealtime() {
        return SoftRealtime.applyFor(MasterIndex);
    }

    int pdoThreadCpuAffinity() {
        checkUsable();
        return calnovexCore.GetPDOThreadCpuAffinity(MasterIndex);
    }

    public int pdoThreadCpuEffectiveCore() {
        checkUsable();
        return calnovexCore.GetPDOThreadCpuEffectiveCore(MasterIndex);
    }

    /**
     * Only 0..6553 ms is accepted. The last error is read right after the native call: zero slaves
     * written with ERROR_INVALID_PARAMETER throws, and some written with WATCHDOG_CLAMPED logs
     * that actual values differ. The written count is returned in all other cases.
     */
    public int setAllSlaveWatchdog(int timeoutMs) {
        checkUsable();
        if (timeoutMs < 0 || timeoutMs > 6553) {
            throw new IllegalArgumentException("看门狗超时必须在 0-6553ms 范围内（0=禁用），收到 "
                    + timeoutMs + "ms");
        }
        int written = calnovexCore.SetAllSlaveWatchdog(MasterIndex, timeoutMs);
        int err = Native.getLastError();
        if (written == 0 && err == ERROR_INVALID_PARAMETER) {
            throw new IllegalArgumentException("看门狗超时 " + timeoutMs
                    + "ms 超过寄存器上限 6553ms, native 整批拒绝, 未写入任何从站");
        }
        if (written > 0 && err == WATCHDOG_CLAMPED) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[setAllSlaveWatchdog] 本批有从站被拓扑安全下限抬升 (请求 "
                            + timeoutMs + "ms 不是实际下发值), 已写入 " + written
                            + " 站; 请逐站 getWatchdogConfig() 读回实际毫秒");
        }
        return written;
    }

    /**
     * Same range and rejection rule as setAllSlaveWatchdog, without the raised-value warning.
     */
    public int setAllSlavePdiWatchdog(int timeoutMs) {
        checkUsable();
        if (timeoutMs < 0 || timeoutMs > 6553) {
            throw new IllegalArgumentException("PDI 看门狗超时必须在 0-6553ms 范围内（0=禁用），收到 "
                    + timeoutMs + "ms");
        }
        int written = calnovexCore.SetAllSlavePdiWatchdog(MasterIndex, timeoutMs);
        int err = Native.getLastError();
        if (written == 0 && err == ERROR_INVALID_PARAMETER) {
            throw new IllegalArgumentException("PDI 看门狗超时 " + timeoutMs
                    + "ms 超过寄存器上限 6553ms, native 整批拒绝, 未写入任何从站");
        }
        return written;
    }

    public Pointer detailedDiagnostics() {
        checkUsable();
        return calnovexCore.GetDetailedDiagnostics(MasterIndex);
    }

    public void resetDiagnostics() {
        checkUsable();
        calnovexCore.ResetDiagnostics(MasterIndex);
    }

    public void setDiagnosticsEnabled(boolean enabled) {
        checkUsable();
        calnovexCore.SetDiagnosticsEnabled(MasterIndex, enabled);
    }

    public boolean diagnosticsEnabled() {
        checkUsable();
        return calnovexCore.GetDiagnosticsEnabled(MasterIndex);
    }

    public Pointer communicationStats() {
        checkUsable();
        return calnovexCore.GetCommunicationStats(MasterIndex);
    }

    public void resetCommunicationStats() {
        checkUsable();
        calnovexCore.ResetCommunicationStats(MasterIndex);
    }

    @Deprecated
    public void getPDOFrameLossStats(byte group, IntByReference total, IntByReference consecutive,
            IntByReference maxConsecutive) {
        checkUsable();
        calnovexCore.GetPDOFrameLossStats(MasterIndex, group, total, consecutive, maxConsecutive);
    }

    /**
     * Masks each native int to unsigned, so a raw -1 reads as 4294967295.
     */
    public PDOFrameLossStats getPdoFrameLossStats(byte group) {
        checkUsable();
        IntByReference total = new IntByReference();
        IntByReference consec = new IntByReference();
        IntByReference maxc = new IntByReference();
        calnovexCore.GetPDOFrameLossStats(MasterIndex, group, total, consec, maxc);
        return new PDOFrameLossStats(total.getValue() & 0xFFFFFFFFL, consec.getValue() & 0xFFFFFFFFL,
                maxc.getValue() & 0xFFFFFFFFL);
    }

    public PDOFrameLossStats getPdoFrameLossStats() {
        return getPdoFrameLossStats((byte) 0);
    }

    /**
     * Resets groups 0..7 one by one.
     */
    public void resetPDOFrameLossStats() {
        checkUsable();
        for (byte group = 0; group < 8; group++) {
            calnovexCore.ResetPDOFrameLossStats(MasterIndex, group);
        }
    }

    public int getBreakPoints(short[] positions, byte[] ports, byte[] types, short maxCount) {
        checkUsable();
        return calnovexCore.GetBreakPoints(MasterIndex, positions, ports, types, maxCount);
    }

    public short slaveLinkQuality(short slave) {
        checkUsable();
        return calnovexCore.GetSlaveLinkQuality(MasterIndex, slave);
    }

    public void recordPDOCycleStart() {
        checkUsable();
        calnovexCore.RecordPDOCycleStart(MasterIndex);
    }

    public void recordWKC(short wkc) {
        checkUsable();
        calnovexCore.RecordWKC(MasterIndex, wkc);
    }

    public void updateDiagnosticsSnapshot() {
        checkUsable();
        calnovexCore.UpdateDiagnosticsSnapshot(MasterIndex);
    }

    public boolean resetSlavePortErrorCounters(short slave) {
        checkUsable();
        return calnovexCore.ResetSlavePortErrorCounters(MasterIndex, slave);
    }

    public Pointer diagnosticsPointer() {
        checkUsable();
        return calnovexCore.GetDiagnosticsPointer(MasterIndex);
    }

    public Pointer summaryPointer() {
        checkUsable();
        return calnovexCore.GetSummaryPointer(MasterIndex);
    }

    public boolean readSlavePortErrorCounters(short slave, byte[] rxErrors, byte[] invalidFrames, byte[] lostLinks) {
        checkUsable();
        return calnovexCore.ReadSlavePortErrorCounters(MasterIndex, slave, rxErrors, invalidFrames, lostLinks);
    }

    public int readAllSlavePortErrorCounters() {
        checkUsable();
        return calnovexCore.ReadAllSlavePortErrorCounters(MasterIndex);
    }

    public Pointer slavePortErrorStats(short slave) {
        checkUsable();
        return calnovexCore.GetSlavePortErrorStats(MasterIndex, slave);
    }

    public void updateDiagnosticsWithESCErrors() {
        checkUsable();
        calnovexCore.UpdateDiagnosticsWithESCErrors(MasterIndex);
    }

    public Pointer pdoStats(short slave) {
        checkUsable();
        return calnovexCore.GetPDOStats(MasterIndex, slave);
    }

    public void resetPDOStats(short slave) {
        checkUsable();
        calnovexCore.ResetPDOStats(MasterIndex, slave);
    }

    /**
     * Any non-zero native result counts as success.
     */
    public boolean pdoReadDirect(short slave, short offset, Pointer buffer, int length, IntByReference bytesRead) {
        checkUsable();
        return calnovexCore.PDOReadDirect(MasterIndex, slave, offset, buffer, length, bytesRead) != 0;
    }

    @Deprecated
    public boolean pdoWriteDirect(short slave, short offset, Pointer buffer, int length) {
        checkUsable();
        return calnovexCore.PDOWriteDirect(MasterIndex, slave, offset, buffer, length) != 0;
    }

    public int pdoBatchRead(short[] slaves, int count, Pointer[] buffers, int[] lengths, int[] bytesRead) {
        checkUsable();
        return calnovexCore.PDOBatchRead(MasterIndex, slaves, count, buffers, lengths, bytesRead);
    }

    @Deprecated
    public int pdoBatchWrite(short[] slaves, int count, Pointer[] buffers, int[] lengths) {
        checkUsable();
        return calnovexCore.PDOBatchWrite(MasterIndex, slaves, count, buffers, lengths);
    }

    public boolean verifyAllSlaveIdentities(CalnovexCore.SlaveIdentity[] identities, int count, boolean checkRevision,
            boolean checkSerial, long[] mismatches) {
        checkUsable();
        return calnovexCore.VerifyAllSlaveIdentities(MasterIndex, identities, count, checkRevision, checkSerial, mismatches);
    }

    public boolean setUdpMode(boolean enabled) {
        checkUsable();
        return calnovexCore.SetUdpMode(MasterIndex, enabled);
    }

    public boolean udpMode() {
        checkUsable();
        return calnovexCore.GetUdpMode(MasterIndex);
    }

    public boolean isUdpAvailable() {
        checkUsable();
        return calnovexCore.IsUdpAvailable(MasterIndex);
    }

    boolean isWdkAvailable() {
        checkUsable();
        return calnovexCore.IsWdkAvailable(MasterIndex);
    }

    boolean setWdkMode(boolean enabled) {
        checkUsable();
        return calnovexCore.SetWdkMode(MasterIndex, enabled);
    }

    boolean wdkMode() {
        checkUsable();
        return calnovexCore.GetWdkMode(MasterIndex);
    }

    boolean startWdkRt(int cycleTime, int core) {
        checkUsable();
        return calnovexCore.StartWdkRT(MasterIndex, cycleTime, core);
    }

    boolean stopWdkRt() {
        checkUsable();
        return calnovexCore.StopWdkRT(MasterIndex);
    }

    /**
     * These three methods always throw UnsupportedOperationException and make no native call.
     */
    @Deprecated
    static boolean applyRealtimeOptimizations() {
        throw new UnsupportedOperationException("applyRealtimeOptimizations 已失效: Ordinal 1595 自 2026-09-14 起被 PausePdoKeepRt 复用 (ordinals.h ORDINAL_REUSED), 旧绑定会静默停掉 PDO 周期并谎报成功。绑定已删除。");
    }

    @Deprecated
    static boolean removeRealtimeOptimizations() {
        throw new UnsupportedOperationException("removeRealtimeOptimizations 已失效: Ordinal 1019 是永久墓碑 (ORDINAL_TOMBSTONE, 不在 Calnovex.Core.def / PE 导出表)。绑定已删除。");
    }

    @Deprecated
    static boolean getRealtimeOptimizationsStatus() {
        throw new UnsupportedOperationException("getRealtimeOptimizationsStatus 已失效: Ordinal 1020 是永久墓碑 (ORDINAL_TOMBSTONE, 不在 Calnovex.Core.def / PE 导出表)。绑定已删除。");
    }

    public static void emergencyCloseNics() {
        CalnovexCore.INSTANCE.EmergencyCloseNics();
    }

    public int exportPerfCsv(String path) {
        checkUsable();
        return calnovexCore.ec_perf_export_csv(MasterIndex, path);
    }

    /**
     * Returns {rc, primary, secondary, primaryCount, secondaryCount}. With fewer than two adapters
     * it returns {0, -1, -1, 0, 0} without calling native; the -1 defaults stay when native writes
     * nothing.
     */
    public static int[] quickFindRedundantPairBatch(String[] adapters) {
        if (adapters == null || adapters.length < 2) {
            return new int[] { 0, -1, -1, 0, 0 };
        }
        IntByReference primaryRef = new IntByReference(-1);
        IntByReference secondaryRef = new IntByReference(-1);
        IntByReference primaryCountRef = new IntByReference(0);
        IntByReference secondaryCountRef = new IntByReference(0);
        int rc = CalnovexCore.INSTANCE.QuickFindRedundantPairBatch(adapters, adapters.length, primaryRef, secondaryRef,
                primaryCountRef, secondaryCountRef);
        return new int[] { rc, primaryRef.getValue(), secondaryRef.getValue(), primaryCountRef.getValue(),
                secondaryCountRef.getValue() };
    }

    public static int getRingSlaveCount() {
        return CalnovexCore.INSTANCE.GetRingSlaveCount();
    }

    /**
     * SDK log forwarding is turned off before native gets the callback, and the field keeps the
     * callback strongly referenced; disposeNative undoes both.
     */
    public void setLogCallback(CalnovexCore.LogCallback callback) {
        this.logCallback = callback;
        StaticOther.setSdkLogCallbackEnabled(false);
        calnovexCore.SetLogCallback(callback);
    }

    /**
     * The setters and register methods from here through setDCSyncLostCallback store the callback
     * on this instance and run MasterEvents.initializeCallbacks again; none of them calls
     * checkUsable.
     */
    public void setCrashCallback(CalnovexCore.CrashNotifyCallback callback) {
        this.crashCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    public void registerPdoCyclicCallbackSync(CalnovexCore.ProcessDataCyclicCallback callback) {
        this.pdoCyclicCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    public void registerStateChangeCallbackSync(CalnovexCore.SlaveStateChangeCallback callback) {
        this.stateChangeSyncCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    public void registerStateChangeCallbackAsync(CalnovexCore.SlaveStateChangeCallback callback) {
        this.stateChangeAsyncCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    public void registerEmergencyEventCallback(CalnovexCore.EmergencyEventCallback callback) {
        this.emergencyEventCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    public void registerDiscoveryCallbackSync(CalnovexCore.SlaveDiscoveryCallback callback) {
        this.discoverySyncCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    public void registerDiscoveryCallbackAsync(CalnovexCore.SlaveDiscoveryCallback callback) {
        this.discoveryAsyncCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    public void registerRedundancyModeChangedCallback(CalnovexCore.RedundancyModeChangedCallback callback) {
        this.redundancyModeCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    public void registerPDOFrameLossCallback(CalnovexCore.PDOFrameLossCallback callback) {
        this.pdoFrameLossCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    public void registerSlavePreOpReconfigCallback(CalnovexCore.SlavePreOpReconfigCallback callback) {
        this.preOpReconfigCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    public void setDCSyncLostCallback(CalnovexCore.DCSyncLostCallback callback) {
        this.dcSyncLostCallback = callback;
        MasterEvents.initializeCallbacks();
    }

    /**
     * Keeps a strong reference while the hook is installed; clearFoEProgressHook drops it. Neither
     * method calls checkUsable.
     */
    public boolean setFoEProgressHook(CalnovexCore.FoEProgressCallback callback) {
        this.foeProgressCallback = callback;
        return calnovexCore.FOESetProgressHook(MasterIndex, callback);
    }

    public boolean clearFoEProgressHook() {
        foeProgressCallback = null;
        return calnovexCore.FOEClearProgressHook(MasterIndex);
    }

    public boolean checkBufferIntegrity() {
        checkUsable();
        return calnovexCore.CheckBufferIntegrity() == 1;
    }

    public void flushCachePool() {
        checkUsable();
        calnovexCore.FlushCachePool();
    }

    public boolean isCachePoolReady() {
        checkUsable();
        return calnovexCore.IsCachePoolReady();
    }

    public CachePoolStatus cachePoolStatus() {
        checkUsable();
        return CachePoolStatus.fromValue(calnovexCore.GetCachePoolStatus());
    }

    public CachePoolMode cachePoolMode() {
        checkUsable();
        return CachePoolMode.fromValue(calnovexCore.GetCachePoolMode());
    }

    public String cachePoolError() {
        checkUsable();
        return calnovexCore.GetCachePoolError();
    }

    /**
     * The static string getters decode the native C string as UTF-8 and return "" for a null
     * pointer.
     */
    public static String getSerialNumber() {
        Pointer p = CalnovexCore.INSTANCE.GetSerialNumber();
        if (p == null || p == Pointer.NULL) {
            return "";
        }
        return p.getString(0, "UTF-8");
    }

    public static String getDeviceName() {
        Pointer p = CalnovexCore.INSTANCE.GetDeviceName();
        if (p == null || p == Pointer.NULL) {
            return "";
        }
        return p.getString(0, "UTF-8");
    }

    public static String getDriverList() {
        Pointer p = CalnovexCore.INSTANCE.GetDriverList();
        if (p == null || p == Pointer.NULL) {
            return "";
        }
        return p.getString(0, "UTF-8");
    }

    /**
     * Formats the native version block as "Major.Minor.Patch", or "unknown" when the pointer is
     * null.
     */
    public static String getDllVersion() {
        Pointer p = CalnovexCore.INSTANCE.GetDllVersionInfo();
        if (p == null || p == Pointer.NULL) {
            return "unknown";
        }
        CalnovexCore.DllVersionInfo info = new CalnovexCore.DllVersionInfo(p);
        return info.Major + "." + info.Minor + "." + info.Patch;
    }

    public static int getAvailableCpuCores() {
        return CalnovexCore.INSTANCE.GetAvailableCpuCores();
    }

    public static int getMaxMasterInstances() {
        return CalnovexCore.INSTANCE.GetMaxMasterInstances();
    }

    /**
     * The capacity is the slave count plus one, with a minimum of 16; only the first count nodes
     * that native fills are returned.
     */
    public List<CalnovexCore.TopologyNode> topology() {
        checkUsable();
        int capacity = slaveList.size() + 1;
        if (capacity < 16) {
            capacity = 16;
        }
        CalnovexCore.TopologyNode[] nodes = (CalnovexCore.TopologyNode[]) new CalnovexCore.TopologyNode().toArray(capacity);
        int count = calnovexCore.TopologyBuild(MasterIndex, nodes, capacity);
        List<CalnovexCore.TopologyNode> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(nodes[i]);
        }
        return list;
    }

    /**
     * Uses a 64-entry buffer, and topologyRoots a 16-entry one; the returned numbers are read as
     * unsigned 16-bit values.
     */
    public List<Integer> topologyChildren(int slave) {
        checkUsable();
        short[] children = new short[64];
        int count = calnovexCore.TopologyGetChildren(MasterIndex, (short) slave, children, children.length);
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(children[i] & 0xFFFF);
        }
        return list;
    }

    public List<Integer> topologyRoots() {
        checkUsable();
        short[] roots = new short[16];
        int count = calnovexCore.TopologyGetRoots(MasterIndex, roots, roots.length);
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(roots[i] & 0xFFFF);
        }
        return list;
    }

    /**
     * Delegates to computeRingBranchEx and copies its five shared fields into the older result
     * type.
     */
    public CalnovexCore.TopoRingBranchOut computeRingBranch(List<CalnovexCore.TopoRingSlaveIn> slaves) {
        CalnovexCore.TopoRingBranchOut2 ex = computeRingBranchEx(slaves);
        CalnovexCore.TopoRingBranchOut out = new CalnovexCore.TopoRingBranchOut();
        out.total_count = ex.total_count;
        out.ring_count = ex.ring_count;
        out.branch_count = ex.branch_count;
        out.closure_slave_num = ex.closure_slave_num;
        out.mode = ex.mode;
        return out;
    }

    /**
     * An empty or null list throws. The order buffer is sized to the input and then discarded; a
     * negative result throws IllegalStateException with the count and master.
     */
    public CalnovexCore.TopoRingBranchOut2 computeRingBranchEx(List<CalnovexCore.TopoRingSlaveIn> slaves) {
        checkUsable();
        CalnovexCore.TopoRingSlaveIn[] ins = copyRingSlaves(slaves);
        int count = ins.length;
        short[] order = new short[count];
        CalnovexCore.TopoRingBranchOut2 out = new CalnovexCore.TopoRingBranchOut2();
        int rc = calnovexCore.topo_compute_ring_branch_ex(ins, count, order, count, out);
        if (rc < 0) {
            throw new IllegalStateException("拓扑环/分支计算失败 (topo_compute_ring_branch_ex rc="
                    + rc + ", count=" + count + ", master=" + MasterIndex + ")");
        }
        return out;
    }

    /**
     * Copies into a contiguous native array so the whole list can go to native in one call; a null
     * element throws.
     */
    private CalnovexCore.TopoRingSlaveIn[] copyRingSlaves(List<CalnovexCore.TopoRingSlaveIn> slaves) {
        if (slaves == null || slaves.isEmpty()) {
            throw new IllegalArgumentException("slaves 不能为空");
        }
        int size = slaves.size();
        CalnovexCore.TopoRingSlaveIn[] ins = (CalnovexCore.TopoRingSlaveIn[]) new CalnovexCore.TopoRingSlaveIn().toArray(size);
        for (int i = 0; i < size; i++) {
            CalnovexCore.TopoRingSlaveIn src = slaves.get(i);
            if (src == null) {
                throw new IllegalArgumentException("slaves[" + i + "] 不能为 null");
            }
            ins[i].slave_num = src.slave_num;
            ins[i].phys_ap = src.phys_ap;
            ins[i].entry_port = src.entry_port;
            ins[i].parent = src.parent;
            ins[i].parent_port = src.parent_port;
        }
        return ins;
    }

    public void rebuildTopology() {
        checkUsable();
        calnovexCore.RefreshTopology(MasterIndex);
    }

    public int topoP1FoldbackMode() {
        checkUsable();
        return calnovexCore.TopoP1FoldbackMode(MasterIndex);
    }

    /**
     * topoP1Mode and topoP1FoldbackMode return the same value.
     */
    public int topoP1Mode() {
        return topoP1FoldbackMode();
    }

    public int topoP1RingEndAdp() {
        checkUsable();
        return calnovexCore.TopoP1RingEndAdp(MasterIndex);
    }

    public int topoP1FullWkc() {
        checkUsable();
        return calnovexCore.TopoP1FullWkc(MasterIndex);
    }

    public int topoMeasuredRingCount() {
        checkUsable();
        return calnovexCore.TopoMeasuredRingCount(MasterIndex);
    }

    public int topoP1Measured() {
        checkUsable();
        return calnovexCore.TopoP1Measured(MasterIndex);
    }

    public void resetAllSyncWindowStats() {
        checkUsable();
        calnovexCore.ResetSlaveSyncWindowStats(MasterIndex, (short) 0);
    }

    // Caller must hold nicBindingsLock
    private static void pruneDeadBindings(String adapter) {
        // Removes tokens whose master was collected or is disposed, and drops the adapter key when
        // nothing is left.
        Map<Long, MasterInstanceToken> bindings = nicBindings.get(adapter);
        if (bindings == null) {
            return;
        }
        Iterator<Map.Entry<Long, MasterInstanceToken>> it = bindings.entrySet().iterator();
        while (it.hasNext()) {
            if (!it.next().getValue().isAlive()) {
                it.remove();
            }
        }
        if (bindings.isEmpty()) {
            nicBindings.remove(adapter);
        }
    }

    /**
     * Each binding is keyed by instanceId, so binding the same adapter twice from one instance
     * just replaces the entry. The warning is written outside the lock when another instance holds
     * the adapter; the binding is still added.
     */
    private void registerInstance(String adapter) {
        if (adapter == null || adapter.isEmpty()) {
            return;
        }
        MasterInstanceToken token = new MasterInstanceToken(instanceId, MasterIndex, this);
        MasterInstanceToken other = null;
        synchronized (nicBindingsLock) {
            pruneDeadBindings(adapter);
            Map<Long, MasterInstanceToken> bindings = nicBindings.get(adapter);
            if (bindings == null) {
                bindings = new HashMap<>();
                nicBindings.put(adapter, bindings);
            }
            for (MasterInstanceToken existing : bindings.values()) {
                if (existing.token != token.token) {
                    other = existing;
                    break;
                }
            }
            bindings.put(token.token, token);
        }
        if (other != null) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "网卡 " + adapter + " 同时被本进程内多个主站实例绑定: 已有主站 "
                            + other.masterIndex + " (实例令牌 " + other.token + "), 新增主站 " + token.masterIndex
                            + " (实例令牌 " + token.token + ")");
        }
    }

    /**
     * Removes this instance from every adapter, not just the two current names, and drops adapter
     * entries that become empty.
     */
    private void unregisterInstance() {
        synchronized (nicBindingsLock) {
            Iterator<Map.Entry<String, Map<Long, MasterInstanceToken>>> it = nicBindings.entrySet().iterator();
            while (it.hasNext()) {
                Map<Long, MasterInstanceToken> bindings = it.next().getValue();
                bindings.remove(instanceId);
                if (bindings.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns any live binding for the adapter, in HashMap order, after pruning dead ones.
     */
    private static MasterInstanceToken findLiveBinding(String adapter) {
        synchronized (nicBindingsLock) {
            pruneDeadBindings(adapter);
            Map<Long, MasterInstanceToken> bindings = nicBindings.get(adapter);
            if (bindings == null || bindings.isEmpty()) {
                return null;
            }
            return bindings.values().iterator().next();
        }
    }

    /**
     * Takes the larger of the native count and the MasterEvents count; if the native call fails,
     * the registered count is used.
     */
    public static int getActiveInstanceCount() {
        int registered = MasterEvents.registeredMasterCount();
        try {
            int active = CalnovexCore.INSTANCE.GetActiveInstanceCount();
            return active > registered ? active : registered;
        } catch (UnsatisfiedLinkError e) {
            return registered;
        } catch (Throwable t) {
            return registered;
        }
    }

    public static int getMaxInstanceCount() {
        return CalnovexCore.INSTANCE.GetMaxMasterInstances();
    }

    /**
     * Reflects only bindings made by wrappers in this process; null or empty names count as
     * unavailable.
     */
    public static boolean isAdapterAvailable(String adapter) {
        if (adapter == null || adapter.isEmpty()) {
            return false;
        }
        return findLiveBinding(adapter) == null;
    }

    /**
     * A missing native entry is ignored here, and isPDOMonitoringEnabled then reports false.
     */
    public static void enablePDOMonitoring(boolean enabled) {
        try {
            CalnovexCore.INSTANCE.EnablePDOMonitoring((byte) (enabled ? 1 : 0));
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public static boolean isPDOMonitoringEnabled() {
        try {
            return CalnovexCore.INSTANCE.IsPDOMonitoringEnabled() != 0;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when native reports failure; getMasterDiagData does the
     * same.
     */
    public CalnovexCore.MasterIdentity getMasterIdentity() {
        checkUsable();
        CalnovexCore.MasterIdentity identity = new CalnovexCore.MasterIdentity();
        if (!calnovexCore.GetMasterIdentity(MasterIndex, identity)) {
            return null;
        }
        return identity;
    }

    public CalnovexCore.MasterDiagData getMasterDiagData() {
        checkUsable();
        CalnovexCore.MasterDiagData data = new CalnovexCore.MasterDiagData();
        if (!calnovexCore.GetMasterDiagData(MasterIndex, data)) {
            return null;
        }
        return data;
    }

    /**
     * Calls after a successful dispose do nothing. A call after a failed Dispose runs the stop and
     * dispose steps again, without repeating the object cleanup already done.
     */
    @Override
    public void close() {
        if (disposed) {
            return;
        }
        if (closing) {
            safeStopForReason("重试关闭");
            stopPdoForReason("重试关闭");
            disposeNative("重试关闭");
            return;
        }
        // Set before any shutdown step so concurrent guarded calls fail at once.
        closing = true;
        try {
            if (asyncRunner != null) {
                asyncRunner.shutdown();
            }
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[close] 停异步闸异常 (忽略): " + t.getClass().getSimpleName()
                            + ": " + t.getMessage());
        }
        // The controlled stop does not change started, so stopPdoForReason still tries D_1593 when
        // the cycle was marked running.
        safeStopForReason("首次关闭");
        try {
            stopPdoForReason("首次关闭");
        } finally {
            if (diagnostics != null) {
                diagnostics.invalidateDcSnapshot();
                diagnostics.release();
                diagnostics = null;
            }
            if (mailboxGateway != null) {
                mailboxGateway.stop();
                mailboxGateway = null;
            }
            od = null;
            config = null;
            slaveTopologyCache = null;
            MasterEvents.unregisterMaster(MasterIndex);
            disposeNative("首次关闭");
        }
    }

    /**
     * Closes on garbage collection if close() was never called; runtime exceptions are dropped.
     */
    @Override
    protected void finalize() {
        try {
            close();
        } catch (RuntimeException ignored) {
        }
    }

    private void safeStopForReason(String reason) {
        try {
            calnovexCore.SafeStopMaster(MasterIndex);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[" + reason + "] 可控停失败 (不阻断关闭): "
                            + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * No checkUsable: started is cleared only when the native stop returns without throwing;
     * failures are logged and not rethrown.
     */
    public void safeStop() {
        try {
            calnovexCore.SafeStopMaster(MasterIndex);
            started = false;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[safeStop] 本主站安全停机失败 (不阻断调用方): "
                            + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Clears started on every master registered with MasterEvents only after the native stop-all
     * returns without throwing.
     */
    public static void safeStopAll() {
        try {
            CalnovexCore.INSTANCE.SafeStopAllMasters();
            MasterEvents.registeredMasters().forEach(m -> m.started = false);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[safeStopAll] 全主站安全停机失败 (不阻断调用方): "
                            + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Skipped when not started; a false D_1593 result keeps started true so a later close() can
     * try again.
     */
    private void stopPdoForReason(String reason) {
        if (!started) {
            return;
        }
        if (CalnovexCoreInternal.INSTANCE.D_1593(MasterIndex)) {
            started = false;
        } else {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[close] " + reason + ": PDO 线程未全部停止"
                            + " (native 停止 BOOL 入口返回 FALSE, 线程 owner 未全部回收,"
                            + " started 保持 true, 可重试), master=" + MasterIndex);
        }
    }

    private void disposeNative(String reason) {
        // Last error is cleared first so the logged value belongs to this Dispose call. A false
        // return leaves disposed false and closing true, so the object stays blocked but close()
        // can retry.
        Native.setLastError(0);
        if (!calnovexCore.Dispose(MasterIndex)) {
            int err = Native.getLastError();
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[close] " + reason + ": native 释放入口未完成"
                            + " (Dispose 返回 FALSE, LastError=" + err
                            + "), owner 留存, 可重试 (再次 close());"
                            + " 期间保持 closing 挡新调用, master=" + MasterIndex);
            return;
        }
        // The remaining cleanup happens only after native confirms the release: bindings, events,
        // every held callback and the slave list are dropped.
        disposed = true;
        unregisterInstance();
        events = null;
        // Native must not keep calling this closed master's log callback: forwarding goes back
        // to LogManager.
        if (logCallback != null) {
            calnovexCore.UnsetLogCallback(logCallback);
            StaticOther.setSdkLogCallbackEnabled(true);
        }
        logCallback = null;
        pdoCyclicCallback = null;
        stateChangeSyncCallback = null;
        stateChangeAsyncCallback = null;
        emergencyEventCallback = null;
        discoverySyncCallback = null;
        discoveryAsyncCallback = null;
        redundancyModeCallback = null;
        pdoFrameLossCallback = null;
        preOpReconfigCallback = null;
        dcSyncLostCallback = null;
        crashCallback = null;
        foeProgressCallback = null;
        slaveList.clear();
    }

    /**
     * Creates one Slave per number 1..slaveCount; zero or a negative count leaves the list empty.
     */
    private void rebuildSlaveList(int slaveCount) {
        slaveList.clear();
        for (int i = 1; i <= slaveCount; i++) {
            slaveList.add(new Slave(MasterIndex, (short) i, this));
        }
    }

    /**
     * Throws with a different message for disposed and for closing with a Dispose still pending.
     */
    private void checkUsable() {
        if (disposed || closing) {
            throw new IllegalStateException(disposed
                    ? "EtherCAT 主站已释放, 主站编号: " + MasterIndex
                    : "EtherCAT 主站正在关闭 (native 释放未完成), 主站编号: " + MasterIndex);
        }
    }


    /**
     * success is simply !disposed, with the default message and no master reference.
     */
    public BuildResult deconstruct() {
        return new BuildResult(!disposed, slaveList.size(), MasterIndex);
    }

    /**
     * Reports an error when neither an ENI file nor a primary adapter is set, and when eniPath is
     * an empty string.
     */
    public ValidationResult validate() {
        List<String> errors = new ArrayList<>();

        if (!eniConfigured && primaryNic == null) {
            errors.add("未设置网口或ENI配置");
        }

        if (eniPath != null && eniPath.isEmpty()) {
            errors.add("ENI路径为空字符串");
        }

        return new ValidationResult(errors.isEmpty(), errors);
    }

    public EtherCATMaster setENI(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("ENI 配置文件路径不能为空");
        }
        this.eniPath = path;
        this.eniConfigured = true;
        return this;
    }

    /**
     * setEsiFile and setEsiFiles behave the same: each appends a non-empty path, and a path may be
     * a single file or a directory.
     */
    public EtherCATMaster setEsiFile(String path) {
        if (path != null && !path.isEmpty()) {
            esiFiles.add(path);
        }
        return this;
    }

    public EtherCATMaster setEsiFiles(String path) {
        if (path != null && !path.isEmpty()) {
            esiFiles.add(path);
        }
        return this;
    }

    public EtherCATMaster enableAutoStartup() {
        this.autoStartupEnabled = true;
        return this;
    }

    /**
     * Steps run in this order: adapter-or-ENI precondition, ESI loading, ENI load, ESI auto-match,
     * optional auto startup, then the final slave count. Any Exception becomes a failed result
     * with no master reference.
     */
    public BuildResult build() {
        checkUsable();
        try {
            try { DriverVersionHelper.logCompatibility(); } catch (Throwable ignored) {}
            if (!eniConfigured && primaryNic == null) {
                return new BuildResult(false, 0, MasterIndex,
                        "未设置网口或 ENI 配置, 主站无法初始化" + EsiRegistry.getMissingEsiWarning(), null);
            }
            int esiLoaded = 0;
            if (!esiFiles.isEmpty()) {
                for (String esi : esiFiles) {
                    if (esi == null || esi.isEmpty()) continue;
                    // Directories and files go through different native loaders; only positive
                    // results add to esiLoaded, so failures are skipped quietly.
                    int rc = new File(esi).isDirectory()
                            ? calnovexCore.EcEsi_LoadDirectory(esi)
                            : calnovexCore.EcEsi_LoadFile(esi);
                    if (rc > 0) esiLoaded += rc;
                }
            }
            if (eniPath != null && !eniPath.isEmpty()) {
                String eniText;
                try {
                    byte[] bytes = Files.readAllBytes(Paths.get(eniPath));
                    eniText = new String(bytes, StandardCharsets.UTF_8);
                } catch (IOException ioEx) {
                    return new BuildResult(false, 0, MasterIndex,
                                       "读 DENI 文件失败: " + eniPath + " (" + ioEx.getMessage() + ")" + EsiRegistry.getMissingEsiWarning(), null);
                }
                // Sends the ENI text with the same command code as loadConfigJson, but here only
                // negative codes abort the build.
                int ec = calnovexCore.CalnovexCoreInvokeText(MasterIndex, 1146246179,
                        eniText, 1, 0, 0);
                if (ec < 0) {
                    return new BuildResult(false, 0, MasterIndex,
                            "ENI 加载失败: " + eniPath + " (返回码: " + ec + ")" + EsiRegistry.getMissingEsiWarning(), null);
                }
            }
            // Auto-matching runs only when at least one ESI entry loaded and a slave count is
            // known from the scan or from slaveList.
            if (esiLoaded > 0) {
                int curSlaveCount = calnovexCore.GetScannedSlaveCount();
                if (curSlaveCount <= 0) curSlaveCount = slaveList.size();
                if (curSlaveCount > 0) {
                    calnovexCore.EcEsi_AutoMatchAll(MasterIndex);
                }
            }
            // Auto startup runs only when requested and slaveList is non-empty, so a master built
            // from ENI alone before setNetwork skips it.
            if (autoStartupEnabled && !slaveList.isEmpty()) {
                int ec = calnovexCore.CalnovexCoreInvoke(MasterIndex, 1146246180,
                        0,  0, 0);
                if (ec < 0) {
                    return new BuildResult(false, 0, MasterIndex,
                            "AutoStartup native protocol action failed: " + ec
                                    + EsiRegistry.getMissingEsiWarning(), null);
                }
            }

            // success requires more than 0 slaves, and SoftRealtime is informed only in that case;
            // this master is put into the result either way.
            int slaveCount = calnovexCore.GetScannedSlaveCount();
            if (slaveCount <= 0)
                slaveCount = slaveList.size();
            String msg = "构建成功, 从站数量: " + slaveCount;
            if (slaveCount > 0) {
                SoftRealtime.onMasterBuilt(MasterIndex);
            }
            boolean success = slaveCount > 0;
            return new BuildResult(success, slaveCount, MasterIndex, msg, this);
        } catch (Exception e) {
            return new BuildResult(false, 0, MasterIndex, "主站构建异常: " + e.getMessage() + EsiRegistry.getMissingEsiWarning(), null);
        }
    }

    /**
     * pdoLostFrames, pdoConsecutiveLost and pdoMaxConsecutiveLost read group 0 without checkUsable
     * and return the raw signed ints; getPdoFrameLossStats returns the same counts widened to
     * unsigned.
     */
    public int pdoLostFrames() {
        IntByReference total = new IntByReference();
        IntByReference consec = new IntByReference();
        IntByReference maxc = new IntByReference();
        calnovexCore.GetPDOFrameLossStats(MasterIndex, (byte) 0, total, consec, maxc);
        return total.getValue();
    }

    public int pdoConsecutiveLost() {
        IntByReference total = new IntByReference();
        IntByReference consec = new IntByReference();
        IntByReference maxc = new IntByReference();
        calnovexCore.GetPDOFrameLossStats(MasterIndex, (byte) 0, total, consec, maxc);
        return consec.getValue();
    }

    public int pdoMaxConsecutiveLost() {
        IntByReference total = new IntByReference();
        IntByReference consec = new IntByReference();
        IntByReference maxc = new IntByReference();
        calnovexCore.GetPDOFrameLossStats(MasterIndex, (byte) 0, total, consec, maxc);
        return maxc.getValue();
    }

    @Override
    public String toString() {
        return "EtherCATMaster[index=" + MasterIndex + ", slaves=" + slaveList.size() + ", started=" + started + "]";
    }


    public interface InitProgressListener {
        void onProgress(String message);
    }

    /**
     * A binding entry in nicBindings; the weak reference means the map does not keep a discarded
     * master alive.
     */
    private static final class MasterInstanceToken {
        final long token;
        final short masterIndex;
        final WeakReference<EtherCATMaster> masterRef;

        MasterInstanceToken(long token, short masterIndex, EtherCATMaster master) {
            this.token = token;
            this.masterIndex = masterIndex;
            this.masterRef = new WeakReference<>(master);
        }

        /**
         * False once the master was collected or has completed dispose, which is how
         * pruneDeadBindings spots stale entries.
         */
        boolean isAlive() {
            EtherCATMaster m = masterRef.get();
            return m != null && !m.isDisposed();
        }
    }

    public interface StateChangedListener {
        void onStateChanged(byte oldState, byte newState);
    }

    /**
     * master is set only by build()'s final step and then even when success is false; early
     * failures and deconstruct leave it null.
     */
    public static class BuildResult {
        public final boolean success;
        public final int slaveCount;
        public final short masterIndex;
        public final String message;
        public final EtherCATMaster master;

        public BuildResult(boolean success, int slaveCount, short masterIndex, String message, EtherCATMaster master) {
            this.success = success;
            this.slaveCount = slaveCount;
            this.masterIndex = masterIndex;
            this.message = message;
            this.master = master;
        }

        /**
         * Shorthand with a generic success or failure message and no master.
         */
        public BuildResult(boolean success, int slaveCount, short masterIndex) {
            this(success, slaveCount, masterIndex, success ? "成功" : "失败", null);
        }
    }

    public static class ValidationResult {
        public final boolean IsValid;
        public final List<String> Errors;

        /**
         * Errors is an unmodifiable view of the caller's list, not a copy.
         */
        public ValidationResult(boolean valid, List<String> errors) {
            this.IsValid = valid;
            this.Errors = Collections.unmodifiableList(errors);
        }

        @Override
        public String toString() {
            return IsValid ? "配置有效" : "配置无效: " + String.join("; ", Errors);
        }
    }

    /**
     * Frame-loss counters for one group, already widened to unsigned long by getPdoFrameLossStats.
     */
    public static final class PDOFrameLossStats {
        public final long totalLost;
        public final long consecutiveLost;
        public final long maxConsecutiveLost;

        public PDOFrameLossStats(long total, long cur, long max) {
            this.totalLost = total;
            this.consecutiveLost = cur;
            this.maxConsecutiveLost = max;
        }

        public long getTotalLost() {
            return totalLost;
        }

        public long getConsecutiveLost() {
            return consecutiveLost;
        }

        public long getMaxConsecutiveLost() {
            return maxConsecutiveLost;
        }

        @Override
        public String toString() {
            return String.format("PDOFrameLossStats{total=%d, consecutive=%d, maxConsecutive=%d}",
                    totalLost, consecutiveLost, maxConsecutiveLost);
        }
    }
}
