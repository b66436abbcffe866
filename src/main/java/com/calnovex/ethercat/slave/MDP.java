/*
 * Wraps one slave's Modular Device Profile objects. It reads 0xF000 subindexes 1 and 2 over CoE
 * SDO and caches them, and it reads the configured (0xF030) and detected (0xF050) ident lists
 * through the native core on every call. Ident arrays become slot records whose object dictionary
 * index is the cached index distance times the slot number, so listing modules can trigger the
 * first 0xF000:01 read. The PDO layout splits the native PDO assignment size lists across detected
 * modules and keeps running offsets. Read failures return null, meaning unknown, so callers can
 * tell them apart from an empty list.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

/**
 * 模块化设备 Profile (MDP) 管理器
 *
 * <p>负责 CoE 对象 0xF000 (Modular Device Profile) 的读取，
 * 以及配置模块列表 (0xF030)、检测模块列表 (0xF050) 的读取与比对。</p>
 *
 * <ul>
 *   <li>0xF000 (01 模块索引距离 / 02 最大模块数) 读一次后缓存，{@link #invalidateStaticCache()} 可清除；</li>
 *   <li>0xF030 (Configured Module List) 与 0xF050 (Detected Module List) 经
 *       {@link CalnovexCore#MDPGetConfigModuleList} / {@link CalnovexCore#MDPGetDetectedModuleList} 读取，
 *       每次调用都重读；</li>
 *   <li>Detected/Config ident 比对 → {@link #checkModuleMatch()} → {@link CalnovexCore#MDPCheckModuleMatch}。</li>
 * </ul>
 */
public class MDP {
    /**
     * Master and slave numbers are copied from the Slave once, at construction, and are passed to
     * every native call; the Slave itself is kept only for CoE SDO reads of 0xF000.
     */
    private final short masterIndex;
    private final short slaveNumber;
    private final Slave slave;
    private final CalnovexCore core;

    /** 模块化设备 Profile 对象索引 */
    public static final short OD_MODULAR_DEVICE_PROFILE = (short)0xF000;

    /** Configured Module List 对象索引 */
    public static final short OD_CONFIGURED_MODULE_LIST = (short)0xF030;

    /** Detected Module List 对象索引 */
    public static final short OD_DETECTED_MODULE_LIST = (short)0xF050;

    // ===== 静态信息缓存 =====
    // 0xF000 sub 1/2 读一次后缓存。null 表示未缓存。
    private Short cachedModuleIndexDistance;
    /**
     * A boxed Short lets null mean "not read yet". A failed read still caches its fallback value
     * (16 or 0), so the read is not retried until invalidateStaticCache runs.
     */
    private Short cachedMaxModuleCount;

    public MDP(Slave slave) {
        if (slave == null) throw new IllegalArgumentException("slave 不能为 null");
        this.slave = slave;
        this.masterIndex = slave.MasterIndex;
        this.slaveNumber = slave.SlaveNum;
        // Every native list and match call goes through this shared singleton, not through the
        // Slave.
        this.core = CalnovexCore.INSTANCE;
    }

    // ===== 属性 =====

    /**
     * 读取模块索引距离 (0xF000:01) — 缓存。
     */
    public short moduleIndexDistance() {
        if (cachedModuleIndexDistance == null) {
            // readModuleIndexDistance never returns null, so the cache is always filled after the
            // first call, even when the SDO read fails.
            cachedModuleIndexDistance = readModuleIndexDistance();
        }
        return cachedModuleIndexDistance;
    }

    /**
     * 读取最大模块数 (0xF000:02) — 缓存。
     */
    public short maxModuleCount() {
        if (cachedMaxModuleCount == null) {
            // Same pattern as the distance; here the fallback value is 0, which the read method
            // logs as unknown.
            cachedMaxModuleCount = readMaxModuleCount();
        }
        return cachedMaxModuleCount;
    }

    /**
     * 已配置的模块列表（按槽位号升序）。
     * <p>每次调用重读 0xF030，不缓存；读取失败返回 {@code null}。</p>
     */
    public List<MdpSlotInfo> configuredModules() {
        int[] idents = configModuleIdents();
        // A failed read passes through as null and is not turned into an empty list, keeping
        // "unknown" distinct from "no modules".
        if (idents == null) return null;
        return toSlotInfoList(idents, "已配置");
    }

    /**
     * 已检测的模块列表（按槽位号升序）。
     * <p>每次调用重读 0xF050，不缓存；读取失败返回 {@code null}。
     * 模块名称 = ident 的 0x%08X 十六进制串。</p>
     */
    public List<MdpSlotInfo> detectedModules() {
        int[] idents = detectedModuleIdents();
        if (idents == null) return null;
        return toSlotInfoList(idents, "已检测");
    }

    /**
     * 已配置 ident 快照（槽位号升序，{@code [0]} = 槽位 1）。每次调用重读 0xF030。
     * @return 快照数组；读取失败（对象不存在 / 列表不完整 / 读不到 / 异常）→ {@code null}，
     *         视为"未知"，与"没有模块"（空数组）区分
     */
    public int[] configModuleIdents() {
        return readModuleIdents(true);
    }

    /**
     * 已检测 ident 快照（槽位号升序，{@code [0]} = 槽位 1）。每次调用重读 0xF050，不做缓存。
     * @return 快照数组；读取失败（对象不存在 / 列表不完整 / 读不到 / 异常）→ {@code null}，
     *         视为"未知"，与"没有模块"（空数组）区分
     */
    public int[] detectedModuleIdents() {
        return readModuleIdents(false);
    }

    // ===== 校验 / 比对 =====

    /**
     * 调用 {@link CalnovexCore#MDPCheckModuleMatch}，比对
     * Detected (0xF050) 与 Config (0xF030) ident 一致性。
     *
     * <p>返回值不把"未知"折叠为"不匹配"：
     * <ul>
     *   <li>{@code 0} = 配置与实测不一致（日志带首个不匹配槽位）；</li>
     *   <li>{@code 2} = 一侧对象不存在；</li>
     *   <li>{@code 3} = 读取失败 / 列表不完整；</li>
     *   <li>{@code < 0} = 参数错或两侧都读不到；调用异常也返回 {@code -1}。</li>
     * </ul></p>
     */
    public int checkModuleMatch() {
        try {
            // Pre-set to -1, so the logged slot shows -1 if the native side leaves it unwritten.
            IntByReference failedIndex = new IntByReference(-1);
            int rc = core.MDPCheckModuleMatch(masterIndex, slaveNumber, failedIndex);
            if (rc == 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "MDP 模块配置与实测不一致 (首个不匹配槽位="
                                + failedIndex.getValue() + "), master=" + masterIndex
                                + ", slave=" + slaveNumber);
            } else if (rc == 2 || rc == 3) {
                String reason = (rc == 2) ? ", 一侧对象不存在" : ", 读取失败/列表不完整";
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "MDP 模块列表校验无法判定 (rc=" + rc
                                + reason + "), master=" + masterIndex
                                + ", slave=" + slaveNumber + " — 既不是'匹配'也不是'不匹配'");
            } else if (rc < 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "MDP 模块匹配校验失败 (MDPCheckModuleMatch rc=" + rc
                                + ", 参数错或两侧都读不到), master=" + masterIndex
                                + ", slave=" + slaveNumber);
            }
            // Codes other than 0, 2, 3 or a negative value, such as 1, are returned without any
            // log entry.
            return rc;
        } catch (Throwable e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "MDP 模块匹配校验异常, master=" + masterIndex
                            + ", slave=" + slaveNumber + ": "
                            + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
            return -1;
        }
    }

    // ===== 私有 helper =====

    /**
     * 读 0xF030 / 0xF050 → ident 数组（末尾值为 1 的项去掉）。
     * <p>native 调用异常 / count &lt; 0 → 返回 null，调用方与"没有模块"区分。</p>
     */
    private int[] readModuleIdents(boolean config) {
        // The buffer holds at most 32 idents, and the native count is honoured only up to this
        // size.
        int MAX_IDENTS = 32;
        int[] raw = new int[MAX_IDENTS];
        int count;
        try {
            // The flag picks which native list fills the same buffer; the log text below uses the
            // same flag to name the object.
            count = config
                    ? core.MDPGetConfigModuleList( masterIndex, slaveNumber, raw, MAX_IDENTS)
                    : core.MDPGetDetectedModuleList(masterIndex, slaveNumber, raw, MAX_IDENTS);
        } catch (Throwable e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "MDP 模块列表读取失败 ("
                            + (config ? "Config" : "Detected") + " 0x"
                            + (config ? "F030" : "F050") + "), master=" + masterIndex
                            + ", slave=" + slaveNumber + ": "
                            + e.getClass().getSimpleName() + ": " + e.getMessage()
                            + " — 按'未知'处理, 不是'没有模块'");
            return null;
        }
        // Every negative count means unknown and returns null. -2 is a missing object, -3 an
        // incomplete list, and any other negative value is treated as unreadable.
        if (count < 0) {
            String reason;
            if (count == -2) {
                reason = "对象/子索引不存在 (设备不支持该对象)";
            } else if (count == -3) {
                reason = "列表不完整 (部分 ident 读失败)";
            } else {
                reason = "读不到 (超时/无应答/预算中止)";
            }
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    String.format("MDP 模块列表读取失败 (%s 0x%s, native=%d, %s), master=%d, slave=%d"
                                    + " — 按'未知'处理, 不是'没有模块'",
                            config ? "Config" : "Detected",
                            config ? "F030" : "F050",
                            count, reason, masterIndex, slaveNumber));
            return null;
        }
        // The count is clamped to the buffer, then a final entry equal to 1 is dropped, checked
        // once. Example: count 3 with raw {0x1234, 0x5678, 1} yields {0x1234, 0x5678}; count 0
        // yields an empty array.
        int arrayLen = Math.min(count, MAX_IDENTS);
        if (arrayLen > 0 && raw[arrayLen - 1] == 1) arrayLen--;
        int[] copy = new int[arrayLen];
        System.arraycopy(raw, 0, copy, 0, arrayLen);
        return copy;
    }

    /** ident 快照转 MdpSlotInfo 列表（非零 ident 按槽号升序）。 */
    private List<MdpSlotInfo> toSlotInfoList(int[] idents, String status) {
        List<MdpSlotInfo> result = new ArrayList<>();
        // An empty or null snapshot gives an empty list, never null, so null results come only
        // from the callers' own checks.
        if (idents == null || idents.length == 0) return result;
        // The distance is read once, before the loop. On the first use this may perform the
        // 0xF000:01 SDO read.
        short distance = moduleIndexDistance();
        for (int i = 0; i < idents.length; i++) {
            int ident = idents[i];
            // A zero ident is skipped but still uses up its slot number, so slots follow array
            // position. Example: {0x11, 0, 0x22} yields slots 1 and 3.
            if (ident == 0) continue;
            int slot = i + 1;
            MdpSlotInfo info = new MdpSlotInfo();
            info.SlotIndex = slot;
            info.ModuleIdent = ident;
            info.ModuleName = String.format("Module 0x%08X",ident);
            info.ModuleType = ident;
            info.Status = status;
            // Example: distance 16 and slot 3 give 48 (0x0030). The product is narrowed to short,
            // so large products wrap around.
            info.ObjectDictionaryIndex = (short)(distance * slot);
            result.add(info);
        }
        return result;
    }

    /** 可用模块目录（返回空列表）。 */
    public List<MdpAvailableModule> availableModules() {
        return new ArrayList<>();
    }

    /**
     * 模块 PDO 布局 — 由已检测模块列表 (0xF050) 与 PDO Assignment 尺寸列表逐槽位切割得出。
     * <p>PDO Assignment: 0x1C13(输入)/0x1C12(输出)。0xF050 读取失败、无模块或无尺寸时返回 {@code null}。</p>
     */
    public List<MdpModulePdoInfo> getModulePdoLayout() {
        List<MdpSlotInfo> detected = detectedModules();
        if (detected == null) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    String.format("[MDP] 从站 %d: 0xF050 读取失败 (未知) → 模块 PDO 布局无法确定 (返回 null, 不是'无 PDO')",
                            slaveNumber & 0xFFFF));
            return null;
        }
        // An empty detected list also returns null, the same as a failed read, but without a log
        // entry.
        if (detected.isEmpty()) return null;

        // A failed size read gives an empty list here, not null, so only the check below decides
        // whether a layout is possible.
        List<Short> inputSizes = readPdoAssignmentSizes((short)0x1C13);
        List<Short> outputSizes = readPdoAssignmentSizes((short)0x1C12);

        if (inputSizes.isEmpty() && outputSizes.isEmpty()) return null;

        List<MdpModulePdoInfo> layout = new ArrayList<>();
        int inputOffset = 0;
        int outputOffset = 0;

        // Each module takes size-count divided by module-count entries, at least one. Example: 4
        // input sizes and 2 modules give 2 each, so module 0 sums entries 0..1 and module 1 sums
        // entries 2..3. With 1 size and 3 modules, module 0 gets it and the clamped end leaves the
        // others at 0.
        int inPerModule = (inputSizes.size() > 0) ? Math.max(1, inputSizes.size() / detected.size()) : 0;
        int outPerModule = (outputSizes.size() > 0) ? Math.max(1, outputSizes.size() / detected.size()) : 0;

        for (int i = 0; i < detected.size(); i++) {
            short inSize = 0;
            short outSize = 0;

            if (inPerModule > 0) {
                int start = i * inPerModule;
                int end = Math.min(start + inPerModule, inputSizes.size());
                // The compound += narrows each running sum to short.
                for (int j = start; j < end; j++) inSize += inputSizes.get(j);
            }
            if (outPerModule > 0) {
                int start = i * outPerModule;
                int end = Math.min(start + outPerModule, outputSizes.size());
                for (int j = start; j < end; j++) outSize += outputSizes.get(j);
            }

            MdpModulePdoInfo info = new MdpModulePdoInfo();
            // The slot comes from the detected record, which may skip numbers where the ident was
            // zero.
            info.SlotIndex = detected.get(i).SlotIndex;
            info.InputOffset = inputOffset;
            info.InputSize = inSize;
            info.OutputOffset = outputOffset;
            info.OutputSize = outSize;
            layout.add(info);

            // Offsets are the running totals of earlier modules, so each module starts where the
            // previous one ended, in the units of the native sizes.
            inputOffset += inSize;
            outputOffset += outSize;
        }
        return layout;
    }

    /**
     * 扫描模块（{@link #detectedModules()} 的别名）。
     */
    public List<MdpSlotInfo> detectModules() {
        return detectedModules();
    }

    /**
     * 重扫模块 — 先清静态缓存，使 {@link #moduleIndexDistance()} 重读 0xF000:01，
     * 再调用 {@link #detectedModules()} 返回最新快照。
     * @return 重读 0xF050 后的快照
     */
    public List<MdpSlotInfo> rescan() {
        // Clearing the cache first makes toSlotInfoList re-read 0xF000:01 when it computes the new
        // object dictionary indices.
        invalidateStaticCache();
        return detectedModules();
    }

    /**
     * 让静态缓存失效，下次访问时重新读取：
     * {@link #moduleIndexDistance()} / {@link #maxModuleCount()}。
     */
    public void invalidateStaticCache() {
        cachedModuleIndexDistance = null;
        cachedMaxModuleCount = null;
    }

    @Override
    public String toString() {
        try {
            // Each toString call performs two native list reads, plus possible SDO reads, so it is
            // not a cheap call.
            List<MdpSlotInfo> configured = configuredModules();
            List<MdpSlotInfo> detected = detectedModules();
            if (configured == null || detected == null) {
                return String.format("从站 %d: MDP (读取失败)", slaveNumber);
            }
            // Both sizes count only nonzero idents, and MaxModules may trigger its own first SDO
            // read.
            return String.format("从站 %d: MDP [%d 已配置, %d 已检测, MaxModules=%d]",
                    slaveNumber, configured.size(), detected.size(), maxModuleCount());
        } catch (Exception e) {
            return String.format("从站 %d: MDP (读取失败)", slaveNumber);
        }
    }

    // ========== 私有 SDO 读取 ==========

    private short readModuleIndexDistance() {
        try {
            Short value = slave.coe().sdoReadInt16(OD_MODULAR_DEVICE_PROFILE, (byte)0x01).value;
            // A null SDO value falls back to 16, the same value used in the exception path.
            return value != null ? value : (short)16;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    String.format("[MDP] 从站 %d: 0xF000:01 模块索引间距读取异常 (%s: %s), 回落 ETG.5001.1 默认值 0x0010",
                            slaveNumber & 0xFFFF, e.getClass().getSimpleName(), e.getMessage()));
            return (short)16;
        }
    }

    private short readMaxModuleCount() {
        try {
            Short value = slave.coe().sdoReadInt16(OD_MODULAR_DEVICE_PROFILE, (byte)0x02).value;
            // A null value gives 0, the same value as the exception path, so 0 cannot be told
            // apart from a real reading of zero.
            return value != null ? value : (short)0;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    String.format("[MDP] 从站 %d: 0xF000:02 最大模块数读取异常 (%s: %s), 返回 0 = 未知",
                            slaveNumber & 0xFFFF, e.getClass().getSimpleName(), e.getMessage()));
            return 0;
        }
    }

    private List<Short> readPdoAssignmentSizes(short pdoAssignmentIndex) {
        List<Short> sizes = new ArrayList<>();
        try {
            // 0x1C12 (输出) → 方向 0，其余 (0x1C13 输入) → 方向 1
            int pdoDirection = (pdoAssignmentIndex == 0x1C12) ? 0 : 1;
            // At most 16 sizes are taken, even when the native return count is larger.
            int maxBuf = 16;
            int[] buf = new int[maxBuf];
            int rc = CalnovexCore.INSTANCE.GetPdoAssignmentSizes(
                    masterIndex, slaveNumber, pdoDirection, buf, maxBuf);
            // A negative native result yields an empty list, the same as a slave with no assigned
            // PDOs.
            if (rc < 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        String.format("[MDP] 从站 %d: PDO Assignment 尺寸列表获取失败 (native 返回 %d), 返回空尺寸列表",
                                slaveNumber & 0xFFFF, rc));
                return sizes;
            }
            for (int i = 0; i < rc && i < maxBuf; i++) {
                // Each size is narrowed from int to short.
                sizes.add((short) buf[i]);
            }
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    String.format("[MDP] 从站 %d: 读取 PDO Assignment 尺寸时出错: %s",
                            slaveNumber & 0xFFFF, e.getMessage()));
        }
        return sizes;
    }

    // ===== 嵌套数据结构 =====

    /**
     * MDP 槽位信息
     */
    public static class MdpSlotInfo {
        /** 槽位索引 (从 1 开始) */
        public int SlotIndex;

        /** 模块标识 (列表中的原始 ident 值) */
        public int ModuleIdent;

        /** 模块名称 (诊断快照: "Module 0xIIIIIIII") */
        public String ModuleName = "";

        /** 模块类型 (取 ident 值) */
        public int ModuleType;

        /** 状态描述 */
        public String Status = "";

        /** 对象字典索引 (模块索引距离 × 槽位号) */
        public short ObjectDictionaryIndex;

        /** 模块 IO 类型 */
        public String ModuleIOType = "Unknown";

        @Override
        public String toString() {
            return String.format("Slot %d: %s (0x%08X)", SlotIndex, ModuleName, ModuleIdent);
        }
    }

    /**
     * MDP 可用模块信息
     */
    public static class MdpAvailableModule {
        public int ModuleIdent;
        public int ModuleType;
        public String ModuleName = "";
        public String Description = "";

        @Override
        public String toString() {
            return String.format("%s (0x%08X)", ModuleName, ModuleIdent);
        }
    }

    /**
     * 模块化设备 PDO 布局信息。
     */
    public static class MdpModulePdoInfo {
        public int SlotIndex;
        public int InputOffset;
        /**
         * Sizes are shorts summed per module, while offsets are ints accumulated over all modules.
         */
        public short InputSize;
        public int OutputOffset;
        public short OutputSize;
    }
}
