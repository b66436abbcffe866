/*
 * Checks how emergencies and diagnosis messages injected with SimControl text commands reach the
 * DRIVE. They arrive through the master's emergency event, the slave's own emergency listener, the
 * CoE emergency history and object 0x1001, and the diagnosis history with its poll, read and
 * acknowledge calls. Each test brings adapter b1 up to PRE_OP with BSim.up and takes the first
 * slave's CoE. It then injects with commands that name master.MasterIndex and slave 1, and reads
 * the results back. The second test fills both histories past their capacity to show which entries
 * survive.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Emergencies and the diagnosis history of the DRIVE on adapter b1, injected through the stand-in. */
class EmergencyTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own master, and close
     * shuts it after the test.
     */
    private final EtherCATMaster master = EtherCATMaster.create();

    @AfterEach
    void close() {
        master.close();
    }

    @Test
    void emergenciesAndDiagnosisMessagesReachTheSlave() throws Exception {
        BSim.up(master, "b1", EcState.PRE_OP);
        CoE coe = master.slaves().get(0).coe();
        // Both listeners only put values into queues, so the test thread can wait on them with a
        // timeout whatever thread calls back.
        BlockingQueue<short[]> events = new LinkedBlockingQueue<>();
        master.events().addEmergencyEventListener((m, s, emergencyCode, emergencyDetail, errorRegister, w1, w2) ->
                events.add(new short[] {s, emergencyCode, emergencyDetail, errorRegister, w1, w2}));
        BlockingQueue<Byte> slaveRegs = new LinkedBlockingQueue<>();
        master.slaves().get(0).events().addEmergencyListener((st, ec, errorReg, man, ee) -> slaveRegs.add(errorReg));

        // Injects, on slave 1, code 0x8110, error register 0x11 and data bytes 1..5. The master
        // event splits the data: byte 1 becomes emergencyDetail, bytes 2 and 3 form w1 = 0x0302
        // (low byte first), and bytes 4 and 5 form w2 = 0x0504.
        assertEquals(0, SimControl.control("emcy %d 1 0x8110 0x11 1 2 3 4 5", master.MasterIndex));
        // the callback may come on whichever thread delivers the stand-in's event queue
        assertArrayEquals(new short[] {1, (short) 0x8110, 1, 0x11, 0x0302, 0x0504}, events.poll(2, TimeUnit.SECONDS));
        assertEquals((byte) 0x11, slaveRegs.poll(2, TimeUnit.SECONDS));
        List<CoE.EmergencyMessage> history = coe.getEmergencyHistory();
        assertEquals(1, history.size());
        assertEquals((short) 0x8110, history.get(0).ErrorCode);
        assertEquals(0x11, history.get(0).ErrorRegister);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, history.get(0).Data);
        // Object 0x1001 subindex 0 reads the same 0x11 as the error register of the last
        // emergency.
        assertEquals(0x11, coe.sdoReadUInt8((short) 0x1001, (byte) 0).value);
        coe.clearEmergencyHistory();
        assertTrue(coe.getEmergencyHistory().isEmpty());

        assertEquals(DiagnosticPollResult.None, coe.pollHasNewDiagnostic());
        // Injects one diagnosis message on slave 1 with code 0x4711, flags 2 and text index 7.
        assertEquals(0, SimControl.control("diag %d 1 0x4711 2 7", master.MasterIndex));
        assertEquals(DiagnosticPollResult.HasNew, coe.pollHasNewDiagnostic());
        assertTrue(master.masterOD().newDiagMessagesAvailable(1));
        List<CoE.DiagnosticMessage> messages = coe.readDiagnosticMessages();
        assertEquals(1, messages.size());
        assertEquals(0x4711, messages.get(0).DiagCode);
        assertEquals(2, messages.get(0).Flags);
        assertEquals(7, messages.get(0).TextIndex);
        // The slot that readDiagnosticMeta reports as newest, 6 here, is the value
        // acknowledgeDiagnostic takes. After acknowledging it, both the CoE poll and the master OD
        // flag for slave 1 report nothing new.
        assertEquals(6, coe.readDiagnosticMeta().newestMessage);
        assertTrue(coe.acknowledgeDiagnostic(6));
        assertEquals(DiagnosticPollResult.None, coe.pollHasNewDiagnostic());
        assertFalse(master.masterOD().newDiagMessagesAvailable(1));
    }

    @Test
    void historiesKeepTheNewestAndOverwriteTheOldest() {
        BSim.up(master, "b1", EcState.PRE_OP);
        CoE coe = master.slaves().get(0).coe();
        // 33 emergencies with codes 0x1001..0x1021 and error register 0 go into a history that
        // holds 32, so the first one, 0x1001, is dropped.
        for (int i = 1; i <= 33; i++) SimControl.control("emcy %d 1 %d 0", master.MasterIndex, 0x1000 + i);
        List<CoE.EmergencyMessage> history = coe.getEmergencyHistory();
        assertEquals(32, history.size());
        // The history is ordered oldest first: 0x1002 at index 0 and 0x1000 + 33 = 0x1021 at index
        // 31.
        assertEquals(0x1002, history.get(0).ErrorCode);
        assertEquals(0x1021, history.get(31).ErrorCode);

        // Injects 17 diagnosis messages whose codes are 1..17.
        for (int i = 1; i <= 17; i++) SimControl.control("diag %d 1 %d", master.MasterIndex, i);
        CoE.DiagMeta meta = coe.readDiagnosticMeta();
        assertEquals(16, meta.maxMessages);
        // One message went to slot 6 in the first test. With 16 slots counted from 6, the 17th
        // message wraps back to slot 6.
        assertEquals(6, meta.newestMessage);
        // readDiagnosticMessages lists the newest first, so index 0 holds code 17.
        assertEquals(17, coe.readDiagnosticMessages().get(0).DiagCode);
        assertEquals(16, coe.readDiagnosticMessages().size());
        assertNull(coe.readDiagnosticMessage(5, 64));
    }
}
