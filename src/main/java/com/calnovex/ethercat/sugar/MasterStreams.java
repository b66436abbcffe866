package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.slave.Slave;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Java 8 Stream 过滤器：把 {@link EtherCATMaster} 上常见的"按条件找从站 / 按条件聚合"操作封装成
 * StreamAPI，省得自己手写循环 + if。只是把现有 API 包一层。
 *
 * <pre>{@code
 * // 找出所有不在 OP 的从站
 * MasterStreams.slavesNotInState(master, EcState.OP)
 *     .forEach(s -> log.warn("{} 状态={}", s.name(), s.state()));
 *
 * // 按 vendorId 统计从站数量
 * long cnt = MasterStreams.slavesByVendor(master, 0x66).count();
 * }</pre>
 *
 * <p>master 为 null / disposed / slaves 为空时返回空的 Stream、Map 或 Optional——调用方不必再写 null 检查。</p>
 */
public final class MasterStreams {

    private MasterStreams() {}

    /**
     * 把 master.slaves() 转为 stream。
     */
    public static Stream<Slave> slaves(EtherCATMaster master) {
        // A null or disposed master gives an empty stream. The list is fetched once, when this
        // method is called.
        if (master == null || master.isDisposed()) return Stream.empty();
        List<Slave> l = master.slaves();
        return l == null ? Stream.empty() : l.stream();
    }

    /** 现有状态匹配 {@code state} 的从站；state 为 null 时返回空。 */
    public static Stream<Slave> slavesInState(EtherCATMaster master, EcState state) {
        if (state == null) return Stream.empty();
        // stateOf never returns null, so a slave whose state cannot be read counts as NONE. Asking
        // for NONE returns those slaves.
        return slaves(master).filter(s -> stateOf(s) == state);
    }

    /** 不在指定状态的从站（巡检用）；expected 为 null 时返回全部。 */
    public static Stream<Slave> slavesNotInState(EtherCATMaster master, EcState expected) {
        if (expected == null) return slaves(master);
        return slaves(master).filter(s -> stateOf(s) != expected);
    }

    /** 按 vendorId 过滤；vendorId 为 0 时返回全部。 */
    public static Stream<Slave> slavesByVendor(EtherCATMaster master, int vendorId) {
        // 0 acts as a wildcard and returns every slave, not only those with vendorId 0.
        if (vendorId == 0) return slaves(master);
        return slaves(master).filter(s -> s.vendorId() == vendorId);
    }

    /** 按名字 contains 过滤；为 null 或空时返回全部。 */
    public static Stream<Slave> slavesByName(EtherCATMaster master, String nameContains) {
        if (nameContains == null || nameContains.isEmpty()) return slaves(master);
        return slaves(master).filter(s -> {
            String n = s.name();
            return n != null && n.contains(nameContains);
        });
    }

    /** isLost() 为 true 的从站。 */
    public static Stream<Slave> lostSlaves(EtherCATMaster master) {
        return slaves(master).filter(Slave::isLost);
    }

    /** 支持 DC 的从站。 */
    public static Stream<Slave> dcCapableSlaves(EtherCATMaster master) {
        return slaves(master).filter(Slave::hasDC);
    }

    /** 按 1-based index 取单个 Optional。null master / 越界安全。 */
    public static Optional<Slave> slaveOpt(EtherCATMaster master, int index1Based) {
        if (master == null || master.isDisposed()) return Optional.empty();
        // Bounds are 1..slaveCount inclusive. For example, with 3 slaves both 0 and 4 give empty
        // without calling getSlave.
        if (index1Based < 1 || index1Based > master.slaveCount()) return Optional.empty();
        try {
            return Optional.ofNullable(master.getSlave(index1Based));
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    /** 按 name 精确匹配，重名取第一个。 */
    public static Optional<Slave> findByName(EtherCATMaster master, String exactName) {
        if (exactName == null) return Optional.empty();
        // exactName.equals tolerates a null slave name; the first match in list order wins.
        return slaves(master).filter(s -> exactName.equals(s.name())).findFirst();
    }

    /** 按 configured address 查找。 */
    public static Optional<Slave> findByConfigAddr(EtherCATMaster master, short configuredAddr) {
        return slaves(master).filter(s -> s.configAddr() == configuredAddr).findFirst();
    }

    /** 按 vendorId/productId 取匹配的第一台。 */
    public static Optional<Slave> findByIdentity(EtherCATMaster master, int vendorId, int productId) {
        return slaves(master)
            .filter(s -> s.vendorId() == vendorId && s.productId() == productId)
            .findFirst();
    }

    /**
     * 把 master.slaves() 转为 {@code Map<SlaveNum, Slave>}，保持列表顺序。
     *
     * <p>缺省 (master null / disposed / slaves 空) 返回空不可变 Map。</p>
     */
    public static Map<Integer, Slave> slavesAsMap(EtherCATMaster master) {
        if (master == null || master.isDisposed()) return Collections.emptyMap();
        List<Slave> l = master.slaves();
        if (l == null || l.isEmpty()) return Collections.emptyMap();
        // The map is sized at twice the count, so the default 0.75 load factor never triggers a
        // rehash. For 10 slaves, capacity 20 gives threshold 15.
        Map<Integer, Slave> out = new LinkedHashMap<>(l.size() * 2);
        // A repeated SlaveNum replaces the earlier value but keeps the first key's position.
        for (Slave s : l) out.put((int) s.SlaveNum, s);
        return Collections.unmodifiableMap(out);
    }

    /** 按 {@link Slave#group()} 分组。 */
    public static Map<Byte, List<Slave>> slavesByGroup(EtherCATMaster master) {
        return slaves(master).collect(
            Collectors.collectingAndThen(Collectors.groupingBy(Slave::group),
                Collections::unmodifiableMap));
    }

    /**
     * 按状态分组；取状态失败或为 null 的从站归入 {@code EcState.NONE}。
     */
    public static Map<EcState, List<Slave>> slavesByState(EtherCATMaster master) {
        return slaves(master).collect(
            Collectors.collectingAndThen(
                Collectors.groupingBy(MasterStreams::stateOf),
                Collections::unmodifiableMap));
    }

    /** 各状态的从站计数。 */
    public static Map<EcState, Long> stateCounts(EtherCATMaster master) {
        return slaves(master).collect(
            Collectors.collectingAndThen(
                Collectors.groupingBy(MasterStreams::stateOf, Collectors.counting()),
                Collections::unmodifiableMap));
    }

    /**
     * 把 master 的 slaves 按 SlaveNum 索引返回不可变 {@link NavigableMap}，按 SlaveNum 升序遍历。
     */
    public static NavigableMap<Integer, Slave> slavesAsNavigableMap(EtherCATMaster master) {
        // Built from the collected list; when SlaveNum repeats, the last slave in list order wins.
        TreeMap<Integer, Slave> out = new TreeMap<>();
        for (Slave s : slaves(master).collect(Collectors.toList()))
            out.put((int) s.SlaveNum, s);
        return Collections.unmodifiableNavigableMap(out);
    }

    /** 返回不可变的 {@code Map<vendorId, List<Slave>>}。 */
    public static Map<Integer, List<Slave>> slavesByVendorId(EtherCATMaster master) {
        // Only the outer map is wrapped as unmodifiable. The keys come from vendorId() as
        // returned.
        return Collections.unmodifiableMap(
            slaves(master).collect(Collectors.groupingBy(Slave::vendorId,
                HashMap::new, Collectors.toList()))
        );
    }

    /** 取从站状态；null 或异常时返回 {@code EcState.NONE}。 */
    private static EcState stateOf(Slave s) {
        // Any Throwable from state(), including Errors, is reported as NONE.
        try { EcState r = s.state(); return r == null ? EcState.NONE : r; }
        catch (Throwable t) { return EcState.NONE; }
    }
}
