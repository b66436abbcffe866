package com.calnovex.ethercat.slave;

/**
 * 包私有: 从站设备句柄 (master and slave index of one device).
 */
final class SlaveDevice {
    final short masterIndex;
    final short slaveIndex;

    SlaveDevice(short masterIndex, short slaveIndex) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
    }
}
