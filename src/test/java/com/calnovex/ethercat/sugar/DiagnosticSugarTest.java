/*
 * Injects emergency and diagnosis messages into slave 2 of adapter diag0 through SimControl and
 * reads them back two ways. DiagnosticQueue holds live emergencies from the moment it attaches
 * until close, while DiagnosticStream queries the slave's stored histories. The queue is bounded
 * and drops its oldest event when full, and the histories keep every injected message, whether or
 * not a queue was listening.
 */
package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.slave.Slave;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** DiagnosticQueue and DiagnosticStream over emergencies and diagnosis messages the stand-in injects. */
class DiagnosticSugarTest {

    private final EtherCATMaster m = EtherCATMaster.create();

    @AfterEach
    void close() {
        m.close();
    }

    /**
     * SimControl.control returns 0 on success; any other value fails the test at once.
     */
    private void sim(String format, Object... args) {
        assertEquals(0, SimControl.control(format, args));
    }

    @Test
    void emergenciesQueueUpAndStreamFromTheHistories() throws Exception {
        assertEquals(3, m.setNetwork("diag0"));
        assertTrue(m.setState(EcState.PRE_OP));
        Slave dio = m.getSlave(2);
        DiagnosticQueue q = DiagnosticQueue.attach(m, 2);
        // Arguments are master index, slave, error code and error register, then the manufacturer
        // bytes, of which b1 is the first.
        sim("emcy %d 2 0x8110 0x11 1 2 3 4 5", m.MasterIndex);
        DiagnosticQueue.EmergencyEvent e = q.poll(2, TimeUnit.SECONDS);
        assertEquals(2, e.slaveIndex);
        assertEquals((short) 0x8110, e.errorCode);
        assertEquals(0x11, e.errorReg);
        assertEquals(1, e.b1);

        // Three events arrive after the first was polled, and a capacity of two keeps only 0x3000
        // and 0x4000.
        for (int code : new int[] {0x2000, 0x3000, 0x4000}) sim("emcy %d 2 %d 0x04", m.MasterIndex, code);
        assertEquals(List.of((short) 0x3000, (short) 0x4000),   // the oldest gives way
                q.queue().stream().map(ev -> ev.errorCode).collect(Collectors.toList()));
        q.close();
        // After close the queue no longer receives, so this fifth emergency only reaches the
        // history.
        sim("emcy %d 2 0x5000 0", m.MasterIndex);
        assertEquals(0, q.size());

        // The history counts all five: the first, the three, and the one after close.
        assertEquals(5, DiagnosticStream.emergencyCount(dio));
        assertEquals(1, DiagnosticStream.emergenciesByCode(dio, (short) 0x3000).count());
        // The register filter tests bits: only the first emergency, with register 0x11, has bit
        // 0x10 set.
        assertEquals(1, DiagnosticStream.emergenciesByRegister(dio, (byte) 0x10).count());
        assertEquals(0, DiagnosticStream.emergencyCount(m.getSlave(1)));   // the coupler has no CoE

        sim("diag %d 2 0x4711 0", m.MasterIndex);
        sim("diag %d 2 0x4712 2", m.MasterIndex);
        assertEquals(2, DiagnosticStream.diagnostics(dio).count());
        // The severity filter matches one message; latestDiagnostics with 1 returns the newest,
        // 0x4712.
        assertEquals(1, DiagnosticStream.diagnosticsBySeverity(dio, (short) 2).count());
        assertEquals(0x4712, DiagnosticStream.latestDiagnostics(dio, 1).findFirst().orElseThrow().DiagCode);
    }
}
