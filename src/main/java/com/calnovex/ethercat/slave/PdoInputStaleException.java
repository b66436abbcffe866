/*
 * An IllegalStateException subtype, so callers are not forced to catch it. It carries the master
 * and slave numbers both in its message and through getters, so a handler can tell which station's
 * input read was refused.
 */
package com.calnovex.ethercat.slave;

/**
 * 从站已离线时，输入过程映像保留的是掉站前最后一帧；读取输入时抛出本异常，
 * 阻止把该帧当作当前值使用。
 * <p>判在线用 {@code slave.isLost()}；要拿快照并区分陈旧用 {@code copyInputPdo}，其返回 Stale。</p>
 */
public class PdoInputStaleException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    private final short masterNumber;
    private final short slaveNumber;

    public PdoInputStaleException(short masterNumber, short slaveNumber) {
        // Concatenating the shorts prints them signed, so numbers above 32767 appear negative.
        super("主站 " + masterNumber + " 从站 " + slaveNumber
                + " 已离线：输入过程映像保留的是掉站前最后一帧，不能当作当前值使用"
                + "（判在线用 slave.isLost()；要快照并区分陈旧用 copyInputPdo，其返回 Stale）");
        this.masterNumber = masterNumber;
        this.slaveNumber = slaveNumber;
    }

    public short getMasterNumber() {
        return masterNumber;
    }

    public short getSlaveNumber() {
        return slaveNumber;
    }
}
