/*
 * Gives topology information for one slave, or, when built from a master, rebuilds the topology
 * and counts the slaves that the topology rules include. The master-level constructor keeps the
 * master; the slave-level one leaves it null, so rebuild() and count() do nothing useful there.
 * count() asks the core for an array of topology nodes and indexes them by slave number. It reads
 * a slave's own port fields only when the core gave no node for it. The remaining getters pass the
 * slave's port and link fields straight through from the core.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.master.EtherCATMaster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单从站拓扑视图：拓扑重建 / 拓扑计数 / 端口字段只读委托。
 */
public class SlaveTopology {

    private final short masterIndex;
    private final short slaveIndex;
    private final CalnovexCore core;

    /** 主站上下文；从站级实例为 null。 */
    private final EtherCATMaster master;

    public SlaveTopology(short masterIndex, short slaveIndex) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        this.core = CalnovexCore.INSTANCE;
        this.master = null;
    }

    /** 主站级构造：承载拓扑重建和计数所需的主站上下文。 */
    public SlaveTopology(EtherCATMaster master) {
        this.masterIndex = master.MasterIndex;
        // Slave index 0 is a placeholder; the port getters of a master-level instance therefore
        // query slave 0.
        this.slaveIndex = 0;
        this.core = CalnovexCore.INSTANCE;
        this.master = master;
    }

    /**
     * 重建主站拓扑（RefreshTopology）；从站级实例没有主站上下文，只记录告警、不执行。
     */
    public void rebuild() {
        // Only a master-level instance can rebuild; otherwise a warning is logged and the core is
        // not called.
        if (this.master == null) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "SlaveTopology.rebuild(): 从站级实例没有主站上下文, 拓扑重建不执行"
                            + " (master=" + this.masterIndex + ", slave=" + this.slaveIndex + ")");
            return;
        }
        core.RefreshTopology(this.masterIndex);
    }

    /** 按拓扑统计计入的从站数；从站级实例或无从站时为 0。
     * 优先使用 Core 构建的拓扑节点，Core 未给出节点时回退到逐站读取的拓扑属性。 */
    public int count() {
        if (this.master == null) {
            return 0; // 从站级实例没有主站上下文
        }
        List<Slave> all = this.master.slaves();
        if (all == null || all.isEmpty()) {
            return 0;
        }
        final int portTypeTap = 3;
        final int portTypeNone = 2;
        // One more slot than there are slaves, but never fewer than 16; for example, 5 slaves give
        // 16 slots and 20 slaves give 21.
        int max = Math.max(all.size() + 1, 16); // 至少 16 个节点槽位
        // JNA toArray allocates the nodes as one contiguous native block, which the core fills in
        // place.
        CalnovexCore.TopologyNode[] array = (CalnovexCore.TopologyNode[]) new CalnovexCore.TopologyNode().toArray(max);
        int count;
        try {
            // The core returns how many nodes it wrote; that count bounds the loop below together
            // with the array length.
            count = core.TopologyBuild(masterIndex, array, max);
        } catch (UnsatisfiedLinkError libMissing) {
            // Core 未导出拓扑构建入口：记录告警，全部回退到逐站拓扑属性
            count = 0;
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "SlaveTopology.count(): 当前 Core 未导出拓扑构建入口, 回退逐站拓扑属性: "
                            + libMissing.getMessage());
        }
        Map<Integer, CalnovexCore.TopologyNode> nodesBySlaveIndex = new HashMap<>();
        // A slave number that appears twice keeps the later node.
        for (int i = 0; i < count && i < array.length; i++) {
            // SlaveIndex 按无符号 16 位还原槽位号
            nodesBySlaveIndex.put(array[i].SlaveIndex & 0xffff, array[i]);
        }
        int real = 0;
        for (Slave s : all) {
            // The lookup key is the slave's index(); a slave with no node uses its own per-slave
            // reads instead.
            CalnovexCore.TopologyNode node = nodesBySlaveIndex.get(s.index());
            int portType, entryPort, parent;
            if (node != null) {
                // Masks turn the signed byte and short fields into unsigned values, e.g. a
                // ParentIndex stored as -1 becomes 65535.
                portType = node.PortType & 0xff;
                entryPort = node.EntryPort & 0xff;
                parent = node.ParentIndex & 0xffff;
            } else {
                // Core 未给出节点时回退到逐站读取
                portType = s.physicalType() & 0xff;
                entryPort = s.entryPort() & 0xff;
                parent = s.parentStation() & 0xffff;
            }
            // 进站端口在端口类型中的 2 位编码；进站端口越界为 -1
            int pt = (entryPort >= 0 && entryPort <= 3) ? ((portType >> (entryPort * 2)) & 0x03) : -1;
            // 进站端口为 3 或无父站时总计入
            if (pt == portTypeTap || parent == 0) {
                real++;
                continue;
            }
            // 有父站且进站端口编码为 2 时不计入
            if (pt == portTypeNone) {
                continue;
            }
            // Any other code, including -1 for an out-of-range entry port, is counted.
            real++;
        }
        return real;
    }

    /**
     * 本从站进站端口号。
     */
    public byte entryPort() {
        return core.GetSlaveEntryPort(this.masterIndex, this.slaveIndex);
    }

    /** 父站的端口号。 */
    public int parentPort() {
        return core.GetSlaveParentPort(this.masterIndex, this.slaveIndex);
    }

    /** 父站地址。 */
    public short parentStation() {
        return core.GetSlaveParentStation(this.masterIndex, this.slaveIndex);
    }

    /**
     * 物理端口类型原始值（每口 2 位）。
     */
    public byte physicalType() {
        return core.GetSlavePhysicalType(this.masterIndex, this.slaveIndex);
    }

    /**
     * 本站链路数。
     */
    public int linkCount() {
        return core.GetSlaveLinkCount(this.masterIndex, this.slaveIndex);
    }

    /**
     * 拓扑类型，取值 0-4；越界或读取失败为 -1。
     */
    public int topologyType() {
        try {
            // After masking, raw lies in 0..255, and only 0-4 are passed through; any Throwable
            // from the core also gives -1.
            int raw = core.GetSlaveTopologyType(this.masterIndex, this.slaveIndex) & 0xff;
            return (raw >= 0 && raw <= 4) ? raw : -1;
        } catch (Throwable ex) {
            return -1;
        }
    }

    /** 同 {@link #linkCount()}。 */
    public int topologyByte() {
        // Returns the link count unchanged; no separate topology byte is read.
        return linkCount();
    }

    /**
     * 活跃端口位图。
     */
    public byte activePorts() {
        return core.GetSlaveActivePorts(this.masterIndex, this.slaveIndex);
    }

    /** 已消费端口位图。 */
    public byte consumedPorts() {
        return core.GetSlaveConsumedPorts(this.masterIndex, this.slaveIndex);
    }
}
