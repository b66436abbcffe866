package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.slave.Slave;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * {@link EtherCATMaster} 列表层糖扩展。
 *
 * <p>这些方法把"拿到 master → 转成 List/数组 → 排序 → 计数"的高频路径压成一行：
 * <pre>
 *     // 旧写法（每个调用方都要重复）
 *     Slave[] arr = master.slaves().toArray(new Slave[0]);
 *     List&lt;Slave&gt; sorted = Arrays.stream(arr)
 *             .sorted(Comparator.comparingInt(s -&gt; s.SlaveNum &amp; 0xFFFF))
 *             .collect(Collectors.toList());
 *
 *     // 新写法
 *     List&lt;Slave&gt; sorted = SlaveListExt.sortedBySlaveNum(master);
 * </pre>
 *
 * <p>设计原则：
 * <ul>
 *   <li><b>不复制</b>：返回新 List/数组，但元素是同一引用（不深拷贝 Slave 对象）</li>
 *   <li><b>与 {@link MasterStreams} 互补</b>：本类偏"快照序列"场景，
 *       MasterStreams 偏"惰性管道"场景</li>
 * </ul>
 */
@SuppressWarnings("unused")
public final class SlaveListExt {

    private SlaveListExt() { /* util only */ }

    // ============================================================
    //  基础快照
    // ============================================================

    /**
     * 把 master.slaves() 转成 {@code Slave[]}。
     * master 为 NULL、已销毁或列表为 null 时返回空数组（非 null）。
     */
    public static Slave[] toArray(EtherCATMaster master) {
        // Returns a fresh empty array rather than null, so callers can iterate without checks.
        if (master == null || master.isDisposed()) return new Slave[0];
        List<Slave> list = master.slaves();
        if (list == null) return new Slave[0];
        // The array is new, but it holds the same Slave references as the master's list.
        return list.toArray(new Slave[0]);
    }

    // ============================================================
    //  排序快照（返回新 List，不影响 master 内部顺序）
    // ============================================================

    /** 按 {@code SlaveNum}（逻辑索引）升序排列。 */
    public static List<Slave> sortedBySlaveNum(EtherCATMaster master) {
        // Masking with 0xFFFF orders SlaveNum as an unsigned 16-bit value, so a number stored as
        // -1 sorts last, as 65535.
        return MasterStreams.slaves(master)
                .sorted(Comparator.comparingInt(s -> s.SlaveNum & 0xFFFF))
                .collect(Collectors.toList());
    }

    /** 按 {@code configAddr} 升序排列。 */
    public static List<Slave> sortedByConfigAddr(EtherCATMaster master) {
        return MasterStreams.slaves(master)
                .sorted(Comparator.comparingInt(s -> s.configAddr() & 0xFFFF))
                .collect(Collectors.toList());
    }

    /** 按 {@code vendorId} 升序，同 vendor 内按 SlaveNum 升序。 */
    public static List<Slave> sortedByVendorThenIndex(EtherCATMaster master) {
        // Ties on vendorId fall back to the same unsigned slave-number order as sortedBySlaveNum.
        return MasterStreams.slaves(master)
                .sorted(Comparator.<Slave>comparingInt(Slave::vendorId)
                        .thenComparingInt(s -> s.SlaveNum & 0xFFFF))
                .collect(Collectors.toList());
    }

    // ============================================================
    //  计数
    // ============================================================

    /** 处于指定状态的从站数量。 */
    public static long countByState(EtherCATMaster master, EcState state) {
        // A null state counts nothing instead of being passed on.
        if (state == null) return 0L;
        return MasterStreams.slavesInState(master, state).count();
    }

    /** 失联从站数量。 */
    public static long lostCount(EtherCATMaster master) {
        return MasterStreams.lostSlaves(master).count();
    }

    /** DC 能力从站数量。 */
    public static long dcCapableCount(EtherCATMaster master) {
        return MasterStreams.dcCapableSlaves(master).count();
    }

    // ============================================================
    //  判定
    // ============================================================

    /**
     * 全网是否都到达指定状态。
     * 空网络返回 {@code false}（避免误把"无网络"当成"已就绪"）。
     */
    public static boolean allInState(EtherCATMaster master, EcState state) {
        if (state == null) return false;
        // Collecting first lets the empty check and the match run over the same snapshot. allMatch
        // alone returns true on an empty stream, which would report an absent network as ready.
        List<Slave> all = MasterStreams.slaves(master).collect(Collectors.toList());
        if (all.isEmpty()) return false;
        return all.stream().allMatch(s -> {
            EcState cur = s.state();
            return cur != null && cur == state;
        });
    }

    /** 是否存在处于指定状态的从站 — 与 {@link #allInState} 互补。 */
    public static boolean anyInState(EtherCATMaster master, EcState state) {
        if (state == null) return false;
        // findAny stops at the first match instead of counting every slave.
        return MasterStreams.slavesInState(master, state).findAny().isPresent();
    }

    /** 是否存在失联从站。 */
    public static boolean hasLostSlave(EtherCATMaster master) {
        return MasterStreams.lostSlaves(master).findAny().isPresent();
    }

    // ============================================================
    //  身份快照（与 {@link SlaveIdentity} 配合）
    // ============================================================

    /**
     * 把全网拍一张"4 元组"身份照，返回不可修改的列表。
     */
    public static List<SlaveIdentity> identities(EtherCATMaster master) {
        // Each element is a snapshot taken now, so later changes on the slaves do not show in the
        // list. The list itself rejects modification.
        return Collections.unmodifiableList(
                MasterStreams.slaves(master)
                        .map(SlaveIdentity::snapshot)
                        .collect(Collectors.toList()));
    }
}
