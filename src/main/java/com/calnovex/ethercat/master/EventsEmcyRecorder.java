/*
 * Keeps a master and checks a one-based slave index against that master's current slave list.
 */
package com.calnovex.ethercat.master;

import java.util.List;

public class EventsEmcyRecorder {

    private final EtherCATMaster master;

    public EventsEmcyRecorder(EtherCATMaster master) {
        this.master = master;
    }

    public void recordEmcyToSlaveCoE(
            short slaveIndex1Based,
            short emcyCode,
            short errorRegister,
            byte b5Reserved,
            short extraData1,
            short extraData2) {
        try {
            List<?> slaves = master.slaves();
            // Valid indices run from 1 to size inclusive, so with three slaves both 0 and 4 return
            // early, as does a null list.
            if (slaves == null || slaveIndex1Based < 1 || slaveIndex1Based > slaves.size()) return;
            // 目前只校验从站索引，不做记录
        } catch (Exception e) {
            // 静默吞掉
        }
    }
}
