/*
 * Manages EtherCAT slave startup parameters on the Java side by calling the native CalnovexCore
 * library. It can enumerate a slave's default PDO indices, and it models the transition stages and
 * write timings that a parameter can carry. StartupParameterList keeps a local mirror of one
 * slave's native startup queue. The first add, remove, clear or apply loads a native snapshot into
 * the mirror once. Edits set a dirty flag. apply then rebuilds the native queue by clearing it and
 * adding a batch, and triggers native execution once per distinct (transition, timing) pair. A
 * single StartupParameter can also be sent straight to a slave over CoE SDO, outside that queue.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 从站启动参数（Startup Parameters / Init Cmd）设施。
 * <p>
 * {@code StartupParameterList} 在 Java 侧保存本地镜像, 首次访问时从 native 读取启动计划快照,
 * 修改后在 {@code apply} 时整体同步到 native 启动队列, 再按转换阶段/下发时机触发执行.
 * native 启动队列只支持写入条目.
 */
public class Startup {

    /** native 默认 PDO 枚举缓冲区条目数 */
    private static final int DEFAULT_PDO_BUFFER_SIZE = 16;

    /**
     * 枚举从站的默认 PDO 索引. direction 只接受 0 或 1; 参数无效或 native 失败时返回空数组.
     */
    public static int[] enumerateDefaultPdo(short masterIndex, short slaveIndex, int direction, int maxCount) {
        // Any direction other than 0 or 1 is rejected before the native call, so the library only
        // ever sees those two values.
        if (direction != 0 && direction != 1) return new int[0];
        if (maxCount <= 0) return new int[0];
        // The caller's maxCount sets the buffer size, and that same size is passed to native as
        // the capacity.
        short[] buffer = new short[maxCount];
        int count = CalnovexCore.INSTANCE.EnumerateDefaultPdo(masterIndex, slaveIndex, direction, buffer, maxCount);
        // A zero or negative native result means nothing was found or the call failed; both return
        // an empty array.
        if (count <= 0) return new int[0];
        // Native may report more entries than the buffer holds, so only the filled prefix is read.
        if (count > maxCount) count = maxCount;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            // Java shorts are signed, so the mask gives the unsigned object index: a raw 0x8000 is
            // -32768 as a short and becomes 32768.
            result[i] = buffer[i] & 0xFFFF;
        }
        return result;
    }

    /**
     * 读取默认 PDO 映射来源, 只保留非 0 索引; native 拒绝时记录警告并返回空列表.
     */
    static List<Short> defaultPdoIndices(short masterIndex, short slaveIndex, int direction) {
        List<Short> result = new ArrayList<>();
        short[] buffer = new short[DEFAULT_PDO_BUFFER_SIZE];
        // The buffer is fixed at 16 entries, and null is passed for the extra output argument of
        // the Ex variant.
        int count = CalnovexCore.INSTANCE.EnumerateDefaultPdoEx(masterIndex, slaveIndex, direction, buffer,
                DEFAULT_PDO_BUFFER_SIZE, null);
        // Only a negative result counts as a rejection and is logged; a zero count falls through
        // and returns an empty list with no warning.
        if (count < 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    String.format("[DefaultPDO] 从站 %d direction=%d 映射来源解析被拒 (native 返回 %d)",
                            slaveIndex & 0xFFFF, direction, count));
            return result;
        }
        // If native reports a count above 16, reading stops at the buffer length.
        int limit = Math.min(count, DEFAULT_PDO_BUFFER_SIZE);
        for (int i = 0; i < limit; i++) {
            // Zero slots are not valid PDO indices here and are dropped, so the list can be
            // shorter than count.
            if (buffer[i] != 0) {
                result.add(buffer[i]);
            }
        }
        return result;
    }

    /** 启动参数下发时机: 状态转换之前或之后. */
    public enum WriteTiming {
        BEFORE_TRANSITION(0), AFTER_TRANSITION(1);
        private final int value;
        WriteTiming(int v) { this.value = v; }
        public int value() { return value; }

        /**
         * Returns null for any code that is not 0 or 1; fromNativeParam relies on this to keep its
         * default timing.
         */
        static WriteTiming fromValue(int v) {
            for (WriteTiming t : values()) if (t.value == v) return t;
            return null;
        }
    }

    /**
     * PDO 条目配置: Index / SubIndex / 位长 / 名称.
     */
    public static class PDOEntryConfig {
        public short Index;
        public byte SubIndex;
        /** 位长 */
        public int BitLength;
        /** 仅用于显示的名称 */
        public String Name = "";

        @Override
        public String toString() {
            return String.format("0x%04X:%02X [%d bits] %s", Index & 0xFFFF, SubIndex & 0xFF,
                    BitLength, Name);
        }
    }

    /**
     * 启动参数转换阶段.
     */
    public enum Transition {
        IP(0), PS(1), SO(2), OS(3), SP(4), PI(5);
        private final int value;
        Transition(int v) { this.value = v; }
        public int value() { return value; }

        /**
         * Returns null for codes outside 0..5, which leaves the transition of a converted native
         * entry at its default.
         */
        static Transition fromValue(int v) {
            for (Transition t : values()) if (t.value == v) return t;
            return null;
        }

        /**
         * 解析字符串为阶段枚举; "SI" 视为 PI, 空值或无法识别时返回 IP.
         */
        public static Transition parse(String s) {
            // Input is trimmed and upper-cased before matching, so " ps " gives PS and an
            // unrecognised "XY" falls back to IP.
            if (s == null || s.isEmpty()) return Transition.IP;
            switch (s.trim().toUpperCase()) {
                case "IP": return Transition.IP;
                case "PS": return Transition.PS;
                case "SO": return Transition.SO;
                case "OS": return Transition.OS;
                case "SP": return Transition.SP;
                case "PI": case "SI": return Transition.PI;
                default: return Transition.IP;
            }
        }

        /** 返回两字符转换字符串: IP/PS/SO/OS/SP/PI */
        public String toTransitionString() {
            switch (this) {
                case IP: return "IP";    // Init→PreOp
                case PS: return "PS";    // PreOp→SafeOp
                case SO: return "SO";    // SafeOp→Op
                case OS: return "OS";    // Op→SafeOp
                case SP: return "SP";    // SafeOp→PreOp
                case PI: return "PI";    // PreOp→Init
                default: return "IP";
            }
        }

        /**
         * 返回默认下发时机: PS / SO / PI 在状态转换之前, IP / OS / SP 在状态转换之后.
         */
        public WriteTiming getDefaultWriteTiming() {
            // These defaults are applied by the StartupParameter setters whenever the timing has
            // not been set by hand.
            switch (this) {
                case PS:
                case SO:
                    return WriteTiming.BEFORE_TRANSITION;
                case OS:
                case SP:
                    return WriteTiming.AFTER_TRANSITION;
                case IP:
                    return WriteTiming.AFTER_TRANSITION;
                case PI:
                    return WriteTiming.BEFORE_TRANSITION;
                default:
                    return WriteTiming.AFTER_TRANSITION;
            }
        }

        /**
         * 用于 UI 显示的描述文本
         */
        public String getDescription() {
            switch (this) {
                case IP: return "I>P (Init->PreOp)";
                case PS: return "P>S (PreOp->SafeOp)";
                case SO: return "S>O (SafeOp->Op)";
                case OS: return "O>S (Op->SafeOp)";
                case SP: return "S>P (SafeOp->PreOp)";
                case PI: return "P>I (PreOp->Init)";
                default: return this.toString();
            }
        }
    }

    // ====================================================================================
    // 启动参数 (StartupParameter)
    // ====================================================================================

    /**
     * 单条启动参数.
     */
    public static class StartupParameter {
        /** 目标对象字典 Index */
        public short Index;
        /** 目标 SubIndex */
        public byte SubIndex;
        /** 参数值字节流 */
        public byte[] Data = new byte[0];
        /** 优先级, 有效范围 0..0xFFFF (u16) */
        public int Priority = 100;
        /** 是否 Complete Access 模式 */
        public boolean CompleteAccess = false;
        /** 是否读操作 */
        public boolean IsReadOperation = false;
        /** 是否寄存器写而非 SDO */
        public boolean IsRegisterWrite = false;
        /** 寄存器写时的目标寄存器地址 */
        public short RegisterAddress;
        public String RegisterType = "";
        public String Description = "";

        /** 启动生效阶段 */
        private Transition transitionValue = Transition.IP;

        /** 下发时机, 默认 AFTER_TRANSITION. */
        private WriteTiming writeTimingValue = WriteTiming.AFTER_TRANSITION;

        /** 写入时机是否已手动设置; 设置后改变阶段不再覆盖写入时机. */
        private boolean writeTimingManual = false;

        /**
         * The getter and setter share the name; the setter also resets the write timing unless it
         * was chosen by hand.
         */
        public Transition transitionEnum() { return transitionValue; }
        public void transitionEnum(Transition t) {
            // For example, a new parameter starts at IP/AFTER_TRANSITION, and transitionEnum(SO)
            // moves it to SO/BEFORE_TRANSITION; once writeTiming has been called, only the stage
            // changes.
            transitionValue = t;
            if (!writeTimingManual) writeTimingValue = t.getDefaultWriteTiming();
        }

        /** 返回显示字符串 IP/PS/SO/OS/SP/PI */
        public String transition() { return transitionValue.toTransitionString(); }

        public void transition(String v) {
            // Goes through Transition.parse, so an unknown string silently becomes IP rather than
            // failing.
            transitionValue = Transition.parse(v);
            if (!writeTimingManual) writeTimingValue = transitionValue.getDefaultWriteTiming();
        }

        /**
         * 按 int 取值/设置阶段; 设置时 0=IP 1=PS 2=SO, 其余按 PS.
         */
        public int phase() { return transitionValue.value(); }
        public void phase(int p) {
            switch (p) {
                case 0: transitionValue = Transition.IP; break;
                case 1: transitionValue = Transition.PS; break;
                case 2: transitionValue = Transition.SO; break;
                default: transitionValue = Transition.PS;
            }
            if (!writeTimingManual) writeTimingValue = transitionValue.getDefaultWriteTiming();
        }

        public WriteTiming writeTiming() { return writeTimingValue; }
        public void writeTiming(WriteTiming t) {
            writeTimingValue = t;
            // The manual flag is never cleared in this class, so every later stage change keeps
            // this timing.
            writeTimingManual = true;
        }

        public boolean isWriteTimingManuallySet() { return writeTimingManual; }

        /**
         * 直接通过 CoE SDO 下发到指定从站（不经过状态机）。
         * <p>
         * 寄存器写不走本入口, 返回 false; 读操作只判断读取是否成功, 结果不保存.
         *
         * @param s 目标从站, null 时返回 false
         * @return 写入或读取是否成功
         */
        public boolean apply(Slave s) {
            // Sends the single parameter to the slave right away; it does not touch the native
            // startup queue or the list's dirty state.
            if (s == null) return false;
            try {
                // Register-write entries can only run in the native queue during a transition, so
                // this path logs and reports failure.
                if (IsRegisterWrite) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            String.format("寄存器写参数不经本入口: 0x%04X:%02X (reg=0x%04X) — 寄存器写由 native 批量通道在状态转换时执行, 本入口返回 false 不谎报成功",
                                    Index & 0xFFFF, SubIndex & 0xFF, RegisterAddress & 0xFFFF));
                    return false;
                } else {
                    CoE coe = s.coe();
                    if (!IsReadOperation) {
                        // Data is sent exactly as stored; CompleteAccess and Priority are not used
                        // on this direct path.
                        boolean ok = coe.sdoWrite(Index, SubIndex, Data).ok;
                        if (!ok) LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                                String.format("写入 SDO 失败: 0x%04X:%02X", Index & 0xFFFF, SubIndex & 0xFF));
                        return ok;
                    } else {
                        // The bytes read are only checked for null and then dropped, so success
                        // means only that the read completed.
                        byte[] data = coe.sdoRead(Index, SubIndex).data;
                        if (data == null) {
                            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                                    String.format("读取 SDO 失败: 0x%04X:%02X", Index & 0xFFFF, SubIndex & 0xFF));
                        }
                        return data != null;
                    }
                }
            } catch (Exception e) {
                // Any exception thrown during the CoE call is logged with its class and message
                // and becomes a false result, so callers never see it.
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        String.format("应用参数 0x%04X:%02X 时异常: %s: %s",
                                Index & 0xFFFF, SubIndex & 0xFF, e.getClass().getName(), e.getMessage()));
                return false;
            }
        }
    }

    /**
     * 启动参数列表.
     * <p>
     * Java List 作为本地镜像; 首次访问从 native 读取快照, 修改后标记 dirty, 在 apply 时同步到 native 队列.
     */
    public static class StartupParameterList implements Iterable<StartupParameter> {

        /** native 单条启动参数值字节流长度上限 */
        private static final int MAXPARAMDATABYTES = 256;
        /** native 启动参数快照读取上限, 防止异常 required 值无限扩容 */
        private static final int MAXNATIVEPARAMS = 128;
        /**
         * Master and slave indices are passed unchanged to every native call and logged as
         * unsigned values.
         */
        private final short masterIndex;
        private final short slaveIndex;

        /** 本地镜像; add/remove/clear 置 dirty=true, apply 时批量同步到 native 队列. */
        private final List<StartupParameter> parameters = new ArrayList<>();

        /**
         * Set only after a snapshot is read successfully; add uses it to decide whether a single
         * native add keeps mirror and queue in step.
         */
        private boolean loadedFromNative;
        /**
         * Makes loading a one-shot attempt: after a failure the list stays local-only and the next
         * sync overwrites the native queue.
         */
        private boolean nativeLoadAttempted;
        /**
         * True when the mirror may differ from the native queue; only a fully successful
         * syncToNative clears it.
         */
        private boolean dirty;

        public StartupParameterList(short masterIndex, short slaveIndex) {
            this.masterIndex = masterIndex;
            this.slaveIndex = slaveIndex;
        }

        /**
         * 添加一条启动参数. 同 Index/SubIndex/Priority 的旧条目被替换; 已从 native 加载且未修改时,
         * 新写入条目直接登记到 native, 否则标记 dirty 由 apply 统一下发.
         */
        public void add(StartupParameter p) {
            // These checks run before any native access, so a rejected parameter neither triggers
            // loading nor changes the list.
            if (p == null) throw new IllegalArgumentException("param 不能为 null");
            // 硬上限校验, 防静默截断
            if (p.Data != null && p.Data.length > MAXPARAMDATABYTES)
                throw new IllegalArgumentException(
                        "启动参数数据超上限: " + p.Data.length + " 字节 > native 上限 256 字节 (拒绝静默截断)");
            // 优先级 u16: 保留全范围
            if (p.Priority < 0 || p.Priority > 0xFFFF)
                throw new IllegalArgumentException(
                        "启动参数优先级超 u16 范围 0-65535: " + p.Priority);
            // Loading first means the duplicate search below also sees entries that already exist
            // in native.
            ensureLoaded();
            StartupParameter existing = null;
            for (StartupParameter item : parameters) {
                // Priority is part of the key, so the same Index/SubIndex can appear several times
                // at different priorities.
                if (item.Index == p.Index && item.SubIndex == p.SubIndex && item.Priority == p.Priority) {
                    existing = item;
                    break;
                }
            }
            if (existing != null) {
                parameters.remove(existing);
            }
            // A shortcut for when the mirror matches native exactly: a new write entry is added to
            // native alone and the list stays clean. Replacements and read entries skip it because
            // a single native add cannot drop the old entry or carry a read.
            if (!dirty && loadedFromNative && existing == null && !p.IsReadOperation) {
                if (addToNative(p)) {
                    parameters.add(p);
                    return;
                }
            }
            // Failed or skipped shortcut: the entry is stored locally and sent by the full
            // clear-and-rebuild in the next apply.
            parameters.add(p);
            dirty = true;
        }

        /** 委托给 add() */
        public void addParameter(StartupParameter p) {
            add(p);
        }

        /** 用原始字段构造 StartupParameter 并 add(); 失败时记录日志并返回 false */
        public boolean addParameter(short index, byte subIndex, byte[] data, String transition, int priority, boolean isRead) {
            // Validation errors from add, such as oversized data or an out-of-range priority, are
            // caught here and turned into a logged false.
            try {
                StartupParameter p = new StartupParameter();
                p.Index = index;
                p.SubIndex = subIndex;
                p.Data = (data != null) ? data : new byte[0];
                // A null transition becomes IP, and unknown strings also end as IP through
                // Transition.parse.
                p.transition(transition != null ? transition.toUpperCase() : "IP");
                p.Priority = priority;
                p.IsReadOperation = isRead;
                // The built description follows the pattern "Write 0x6060:00", using unsigned hex
                // for index and subindex.
                p.Description = String.format("%s 0x%04X:%02X", isRead ? "Read" : "Write", index & 0xFFFF, subIndex & 0xFF);
                add(p);
                return true;
            } catch (Exception e) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "Startup.StartupParameterList.addParameter 失败: " + e.getClass().getName() + ": " + e.getMessage());
                return false;
            }
        }

        /**
         * 删除第一条匹配 Index+SubIndex 的参数.
         */
        public boolean remove(short index, byte subIndex) {
            // Only the first match in list order is removed; other entries with the same
            // Index/SubIndex but another priority stay.
            ensureLoaded();
            StartupParameter toRemove = null;
            for (StartupParameter item : parameters) {
                if (item.Index == index && item.SubIndex == subIndex) {
                    toRemove = item;
                    break;
                }
            }
            if (toRemove == null) return false;
            parameters.remove(toRemove);
            dirty = true;
            return true;
        }

        /**
         * 删除指定参数对象, 避免同一 {@code (Index, SubIndex)} 多参数时误删别条.
         */
        public boolean remove(StartupParameter p) {
            if (p == null) return false;
            ensureLoaded();
            // StartupParameter does not override equals, so this removes by object identity and
            // only that exact instance.
            if (!parameters.remove(p)) return false;
            dirty = true;
            return true;
        }

        /** 清空所有启动参数 */
        public void clear() {
            // Loading first ensures native entries are part of what is cleared, so the next apply
            // empties the native queue.
            ensureLoaded();
            parameters.clear();
            dirty = true;
        }

        /** 参数总数; 已加载且未修改时取 native 计数 */
        public int count() {
            // While the mirror is clean, the native count is used; a negative result or a thrown
            // error falls back to the local size.
            if (loadedFromNative && !dirty) {
                try {
                    int nativeCount = CalnovexCore.INSTANCE.GetStartupParameterCount(masterIndex, slaveIndex);
                    if (nativeCount >= 0) return nativeCount;
                } catch (Throwable t) {
                    logFailure("GetStartupParameterCount", t);
                }
            }
            return parameters.size();
        }

        /** 取本地列表指定索引处的参数 */
        public StartupParameter get(int index) {
            // Indexes refer to the local mirror's order, which is load order followed by add
            // order.
            if (index < 0 || index >= parameters.size()) {
                throw new IndexOutOfBoundsException("索引超出范围: " + index);
            }
            return parameters.get(index);
        }

        /**
         * 同步本地列表到 native 队列, 再按 transition/timing 分批触发 native 执行.
         * 无法识别的 transitionName 直接返回 true.
         *
         * @param s              目标从站, null 时返回 false
         * @param transitionName "IP"/"PS"/"SO"/"OS"/"SP"/"PI"/"SI"; null=任意
         * @param timing         下发时机; null=任意
         */
        public boolean apply(Slave s, String transitionName, WriteTiming timing) {
            if (s == null) return false;
            Transition transition = null;
            if (transitionName != null) {
                // An unrecognised stage name is treated as nothing to do: it returns true without
                // syncing or calling native.
                if (!isKnownTransition(transitionName)) return true;
                transition = Transition.parse(transitionName);
            }
            // Every apply syncs first, so any pending edits reach native before execution, and a
            // failed sync stops everything.
            if (!syncToNative()) return false;
            List<int[]> batches = collectBatches(transition, timing);
            // No entry matches the filters, so there is nothing to trigger and the sync alone
            // counts as success.
            if (batches.isEmpty()) return true;
            boolean allResults = true;
            for (int[] batch : batches) {
                int r;
                try {
                    // Both values fit in a byte: stage codes are 0..5 and timing codes are 0..1.
                    r = CalnovexCore.INSTANCE.ApplyStartupParameters(masterIndex, slaveIndex, (byte) batch[0], (byte) batch[1]);
                } catch (Throwable t) {
                    logFailure("ApplyStartupParameters", t);
                    // A thrown native error stops the loop, so later batches are not tried.
                    return false;
                }
                // A negative return code marks the whole apply as failed, but the remaining
                // batches still run.
                if (r < 0) {
                    allResults = false;
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            String.format("从站 %d 启动参数下发失败 (transition=%d timing=%d rc=%d)",
                                    slaveIndex & 0xFFFF, batch[0], batch[1], r));
                }
            }
            return allResults;
        }

        /** 下发全部阶段、全部时机的启动参数 */
        public boolean apply(Slave s) {
            return apply(s, null, null);
        }

        private static boolean isKnownTransition(String transitionName) {
            if (transitionName == null) return false;
            // Uses Locale.ROOT and accepts the same spellings as Transition.parse, including "SI"
            // for PI.
            switch (transitionName.trim().toUpperCase(Locale.ROOT)) {
                case "IP": case "PS": case "SO": case "OS": case "SP": case "PI": case "SI": return true;
                default: return false;
            }
        }

        /** 收集去重后的 (transition, timing) 批次, 保持首次出现顺序 */
        private List<int[]> collectBatches(Transition transition, WriteTiming timing) {
            // The LinkedHashSet removes duplicate pairs and keeps the order in which each pair
            // first appears in the list.
            Set<Integer> batchSet = new LinkedHashSet<>();
            for (StartupParameter p : parameters) {
                if (transition != null && p.transitionEnum() != transition) continue;
                if (timing != null && p.writeTiming() != timing) continue;
                // Packs stage and timing into one key: SO (2) with BEFORE_TRANSITION (0) gives
                // 0x200, and PS (1) with AFTER_TRANSITION (1) gives 0x101.
                batchSet.add(((p.transitionEnum().value() << 8) | (p.writeTiming().value() & 0xFF)));
            }
            List<int[]> result = new ArrayList<>(batchSet.size());
            for (Integer batch : batchSet) {
                // Unpacks the key back into {transition, timing}, so 0x200 becomes {2, 0}.
                result.add(new int[] {(batch >> 8) & 0xFF, batch & 0xFF});
            }
            return result;
        }

        // ====================================================================================
        // Iterable
        // ====================================================================================

        @Override
        public Iterator<StartupParameter> iterator() {
            // Iterates the local mirror directly, in list order.
            return parameters.iterator();
        }

        // ====================================================================================
        // 内部: 与 native 层同步
        // ====================================================================================

        /** 首次访问时从 native 拉取当前启动参数快照 (只尝试一次) */
        private void ensureLoaded() {
            // A failed load is never retried, so native errors on first access are logged only
            // once.
            if (loadedFromNative || nativeLoadAttempted) return;
            nativeLoadAttempted = true;
            try {
                CalnovexCore lib = CalnovexCore.INSTANCE;
                IntByReference outTotal = new IntByReference();
                IntByReference outConfigCount = new IntByReference();
                LongByReference outConfigHash = new LongByReference();
                IntByReference outScheduleFlags = new IntByReference();
                // Starts with a one-element buffer, since allocNativeArray never allocates fewer
                // than one element.
                CalnovexCore.StartupParam[] arr = allocNativeArray(0);
                // Up to three reads: a buffer that is too small is grown to the reported total and
                // read again, so a total of 5 succeeds on the second pass.
                for (int attempt = 0; attempt < 3; attempt++) {
                    int n = lib.ReadStartupSnapshot(masterIndex, slaveIndex, arr, arr.length,
                            outTotal, outConfigCount, outConfigHash, outScheduleFlags);
                    int total = outTotal.getValue();
                    // Success needs return code 0 and a total that fits the buffer; the mirror is
                    // then replaced by exactly total converted entries.
                    if (n == 0 && total >= 0 && total <= arr.length) {
                        parameters.clear();
                        for (int i = 0; i < total; i++) {
                            parameters.add(fromNativeParam(arr[i]));
                        }
                        loadedFromNative = true;
                        return;
                    }
                    // Gives up if the call failed even though the buffer was big enough (including
                    // a negative total), or if native asks for more than 128 entries; otherwise
                    // the buffer is reallocated to total and the read retried.
                    if (total <= arr.length || total > MAXNATIVEPARAMS) {
                        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                                "从站 " + (slaveIndex & 0xFFFF) + " 读取 native 启动计划失败 (rc=" + n + ", required="
                                        + total + "), 本地列表按独立计划处理");
                        return;
                    }
                    // 缓冲区不足, 按 native 要求的数量重新分配后重试
                    arr = allocNativeArray(total);
                }
            } catch (Throwable t) {
                // An error thrown by the native call leaves loadedFromNative false, so later edits
                // go through the full sync path.
                logFailure("ReadStartupSnapshot", t);
            }
        }

        /**
         * 仅当 dirty=true 时, 清空 native 队列后按当前列表重新登记全部参数.
         * 列表含读操作时拒绝下发.
         */
        private boolean syncToNative() {
            // Loading before the dirty check ensures the first sync sees and keeps the entries
            // already in native.
            ensureLoaded();
            // A clean mirror needs no native writes, so a repeated apply only triggers execution
            // again.
            if (!dirty) return true;
            // Every entry is converted before the native queue is cleared. A read entry therefore
            // aborts with the native queue untouched. An IllegalArgumentException from
            // toNativeParam is not caught here and reaches the caller of apply.
            // One contiguous block (toArray), as AddStartupParameterBatch needs; filled in place.
            CalnovexCore.StartupParam[] native_ = parameters.isEmpty() ? new CalnovexCore.StartupParam[0]
                    : (CalnovexCore.StartupParam[]) new CalnovexCore.StartupParam().toArray(parameters.size());
            // A read entry anywhere in the list stops the sync before anything is cleared, and
            // dirty stays true.
            for (int i = 0; i < parameters.size(); i++) {
                StartupParameter p = parameters.get(i);
                if (p.IsReadOperation) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                            String.format("启动计划含读取条目 0x%04X:%02X, native 启动队列仅支持写入, 拒绝下发",
                                    p.Index & 0xFFFF, p.SubIndex & 0xFF));
                    return false;
                }
                toNativeParam(p, native_[i]);
            }
            try {
                CalnovexCore lib = CalnovexCore.INSTANCE;
                // Clear then add-all makes the native queue mirror the list exactly, including
                // removals and replacements.
                int rc = lib.ClearStartupParameters(masterIndex, slaveIndex);
                if (rc != 0) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                            "从站 " + (slaveIndex & 0xFFFF) + " 清空 native 启动队列失败 (rc=" + rc + ")");
                    return false;
                }
                // With an empty list, only the clear runs, which leaves the native queue empty.
                if (native_.length > 0) {
                    int reg = lib.AddStartupParameterBatch(masterIndex, slaveIndex, native_, native_.length);
                    // A partial add leaves dirty set, so the next apply clears and registers
                    // everything again.
                    if (reg != native_.length) {
                        LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                                "从站 " + (slaveIndex & 0xFFFF) + " 登记 native 启动队列不完整 ("
                                        + reg + "/" + native_.length + ")");
                        return false;
                    }
                }
            } catch (Throwable t) {
                logFailure("SyncStartupQueue", t);
                return false;
            }
            // Cleared only after both the clear and the batch add succeed.
            dirty = false;
            return true;
        }

        /** 在 native 队列中登记单条参数 */
        private boolean addToNative(StartupParameter p) {
            try {
                // A return code of 0 counts as success; validation exceptions from toNativeParam
                // are also caught here and become false.
                return CalnovexCore.INSTANCE.AddStartupParameter(masterIndex, slaveIndex,
                        toNativeParam(p, new CalnovexCore.StartupParam())) == 0;
            } catch (Throwable t) {
                logFailure("AddStartupParameter", t);
                return false;
            }
        }

        private static CalnovexCore.StartupParam[] allocNativeArray(int count) {
            // The JNA Structure.toArray call gives one contiguous block of structures, with at
            // least one element.
            return (CalnovexCore.StartupParam[]) new CalnovexCore.StartupParam().toArray(Math.max(1, count));
        }

        /** StartupParameter -> native StartupParam */
        private static CalnovexCore.StartupParam toNativeParam(StartupParameter p, CalnovexCore.StartupParam n) {
            // Register writes carry the register address in the Index field, and fromNativeParam
            // reverses this through IsRegisterWrite.
            n.Index = p.IsRegisterWrite ? p.RegisterAddress : p.Index;
            n.SubIndex = p.SubIndex;
            int dLen = (p.Data == null) ? 0 : p.Data.length;
            // 超过 native 数据上限直接失败, 不静默截断
            if (dLen > MAXPARAMDATABYTES) {
                throw new IllegalArgumentException(
                        "启动参数数据超上限: " + dLen + " 字节 > " + MAXPARAMDATABYTES
                                + " 字节 (拒绝静默截断)");
            }
            // The native struct has a fixed 256-byte data buffer; unused bytes stay zero and
            // DataLen holds the real length.
            n.Data = new byte[MAXPARAMDATABYTES];
            if (dLen > 0) System.arraycopy(p.Data, 0, n.Data, 0, dLen);
            n.DataLen = (short) dLen;
            n.Transition = (byte) p.transitionEnum().value();
            n.Timing = (byte) p.writeTiming().value();
            // 优先级 u16: 0-0xFFFF
            if (p.Priority < 0 || p.Priority > 0xFFFF) {
                throw new IllegalArgumentException(
                        "启动参数优先级超 u16 范围 0-65535: " + p.Priority);
            }
            // Narrowing keeps all 16 bits: 40000 (0x9C40) is stored as -25536, and fromNativeParam
            // masks it back to 40000.
            n.Priority = (short) p.Priority;
            n.CompleteAccess = (byte) (p.CompleteAccess ? 1 : 0);
            n.IsRegisterWrite = (byte) (p.IsRegisterWrite ? 1 : 0);
            return n;
        }

        /** native StartupParam -> StartupParameter */
        private static StartupParameter fromNativeParam(CalnovexCore.StartupParam n) {
            StartupParameter p = new StartupParameter();
            p.Index = n.Index;
            p.SubIndex = n.SubIndex;
            // Length is clamped to the buffer size, and a negative DataLen gives empty data.
            int dLen = Math.max(0, Math.min(n.DataLen, n.Data == null ? 0 : n.Data.length));
            p.Data = new byte[dLen];
            if (dLen > 0) System.arraycopy(n.Data, 0, p.Data, 0, dLen);
            // Codes that are not recognised leave the defaults IP and AFTER_TRANSITION in place.
            Transition transition = Transition.fromValue(n.Transition & 0xFF);
            WriteTiming timing = WriteTiming.fromValue(n.Timing & 0xFF);
            if (transition != null) p.transitionEnum(transition);
            // The timing goes through the manual setter, so entries loaded from native keep their
            // stored timing even if their stage is changed later.
            if (timing != null) p.writeTiming(timing);
            // 优先级 u16: 无符号扩展
            p.Priority = n.Priority & 0xFFFF;
            p.CompleteAccess = n.CompleteAccess != 0;
            p.IsRegisterWrite = n.IsRegisterWrite != 0;
            // RegisterAddress is filled from Index only for register writes, so a round trip
            // through toNativeParam gives the same Index; IsReadOperation always stays false.
            p.RegisterAddress = (n.IsRegisterWrite != 0) ? n.Index : (short) 0;
            p.Description = String.format("设备启动参数 0x%04X:%02X", n.Index & 0xFFFF, n.SubIndex & 0xFF);
            return p;
        }

        private void logFailure(String op, Throwable t) {
            // Logged as a warning with unsigned master and slave indices; callers decide whether
            // the failure changes their result.
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "Startup." + op + " 调用失败 (master=" + (masterIndex & 0xFFFF)
                            + ", slave=" + (slaveIndex & 0xFFFF) + "): "
                            + t.getClass().getName() + ": " + t.getMessage());
        }
    }
}
