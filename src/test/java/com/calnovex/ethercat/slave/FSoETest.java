/*
 * Drives FSoE connections on network f0 in OP. The slave's FSoE object connects to the device at
 * safety address 0x0A, and a SafetyManager adds further connections through a SafeMdp. Every
 * exchange happens inside cycles, which runs the manager's processCycle and then the slave's once
 * per step, so each check comes after a fixed number of cycles. The tests cover the path from
 * RESET to DATA and the failsafe round trip, the PDO frame encoding with its CRC segments, and the
 * transition rules. They also cover watchdog and CRC faults, and the refusals for wrong address,
 * parameter length, connection id, module and connection count.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.abstractions.MailboxStatistics;
import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.slave.FSoE.FSoEError;
import com.calnovex.ethercat.slave.FSoE.FSoEFailsafeReason;
import com.calnovex.ethercat.slave.FSoE.FSoEHelper;
import com.calnovex.ethercat.slave.FSoE.FSoEState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.calnovex.ethercat.slave.FSoE.FSoEState.*;
import static org.junit.jupiter.api.Assertions.*;

class FSoETest {

    private EtherCATMaster master;
    private FSoE.SafetyManager manager;
    private FSoE fsoe;

    @BeforeEach
    void bringSegmentToOp() {
        master = EtherCATMaster.create();
        assertEquals(2, master.setNetwork("f0"));
        assertTrue(master.setState(EcState.OP));
        manager = new FSoE.SafetyManager(CalnovexCore.INSTANCE, master.masterNumber());
        fsoe = master.slaves().get(0).fsoe();
    }

    @AfterEach
    void closeMaster() {
        // Closes in this order: the manager's connections, then the slave's FSoE, then the master.
        manager.closeAll();
        fsoe.close();
        master.close();
    }

    /**
     * Sets only the safety address, the watchdog and 4-byte safe input and output sizes;
     * ConnectionId stays unset here.
     */
    private FSoE.FSoEConnectionConfig config(int address, int watchdogMs) {
        FSoE.FSoEConnectionConfig c = new FSoE.FSoEConnectionConfig();
        c.SafetyAddress = (short) address;
        c.WatchdogTimeMs = watchdogMs;
        c.SafeInputSize = 4;
        c.SafeOutputSize = 4;
        return c;
    }

    /**
     * In each step the manager's processCycle runs before the slave's, once each.
     */
    private void cycles(int n) {
        for (int i = 0; i < n; i++) {
            manager.processCycle();
            fsoe.processCycle();
        }
    }

    /**
     * Initializes with the four-byte parameters {1, 0, 0, 0} and reaches DATA five cycles after
     * requestData.
     */
    private void connectToData(int watchdogMs) {
        assertTrue(fsoe.initialize(config(0x0A, watchdogMs)));
        assertEquals(4, fsoe.downloadParameters(new byte[] {1, 0, 0, 0}));
        assertTrue(fsoe.requestData());
        cycles(5);
        assertEquals(DATA, fsoe.connectionState());
    }

    @Test
    void connectionRunsThroughItsStatesAndExchangesSafeData() {
        assertTrue(fsoe.isSupported());
        FSoE.FSoEConnectionConfig cfg = config(0x0A, 1000);
        assertTrue(fsoe.initialize(cfg));
        // initialize writes a generated nonzero id back into cfg, and connectionId() returns its
        // low 16 bits.
        assertNotEquals(0, cfg.ConnectionId);
        assertEquals(cfg.ConnectionId & 0xFFFF, fsoe.connectionId());
        assertEquals(RESET, fsoe.connectionState());
        assertEquals(4, fsoe.downloadParameters(new byte[] {1, 0, 0, 0}));
        assertTrue(fsoe.setSafeOutputData(new byte[] {0x11, 0x22, 0x33, 0x44}));
        // This failsafe pattern is what safeInputData shows once the connection is in failsafe.
        assertTrue(fsoe.setFailsafeOutput(new byte[] {0, 0, 0, (byte) 0x80}));

        List<FSoEState> states = new ArrayList<>();
        List<FSoE.FSoEFailsafeEventArgs> failsafe = new ArrayList<>();
        fsoe.addStateChangedListener(e -> states.add(e.NewState));
        fsoe.addFailsafeListener(failsafe::add);
        // The cycle before requestData leaves the connection in RESET, and the state list gets no
        // entry for it.
        cycles(1);
        assertTrue(fsoe.requestData());
        cycles(5);
        assertEquals(List.of(SESSION, CONNECTION, PARAMETER, DATA), states);
        // The four output bytes 0x11..0x44 come back as the safe input.
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44}, fsoe.safeInputData());

        assertTrue(fsoe.requestFailsafe());
        cycles(2);
        assertTrue(fsoe.inFailsafe());
        // In failsafe the inputs read back the failsafe pattern set earlier, not the safe output.
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 0x80}, fsoe.safeInputData());
        assertTrue(fsoe.requestData());
        cycles(1);
        assertEquals(List.of(true, false), failsafe.stream().map(e -> e.EnteringFailsafe).toList());
        assertEquals(FSoEFailsafeReason.RECOVERY_TO_DATA, failsafe.get(1).Reason);

        FSoE.FSoEConnectionStatus st = fsoe.status();
        assertTrue(st.StatusValid && st.IsInitialized && !st.WatchdogExpired);
        assertEquals(DATA, st.State);
        // 8 matches the cycles run since the first requestData: 5 + 2 + 1.
        assertEquals(8, st.FramesReceived);
        assertEquals(MailboxStatus.SUCCESS, fsoe.getLastStatus());
        MailboxStatistics stats = fsoe.getStatistics();
        // getStatistics returns null when there is no statistics area, and then the check is
        // skipped.
        if (stats != null) assertTrue(stats.totalSent + stats.totalReceived > 0);   // needs the mailbox statistics area
        assertTrue(FSoEHelper.isValidStateTransition(PARAMETER, DATA));

        // Safety-over-MDP: a second connection on module 2 of the same slave, through the manager
        assertTrue(manager.addConnection((short) 1, 0x31, (short) 0x0A, 1000, (short) 2, (short) 2, 0, 0, 2));
        FSoE.SafeMdp mdp = manager.getMdp(1, 0x31);
        assertEquals(3, mdp.detectConnections());
        assertEquals(1, mdp.getSlaveConnectionCount());
        assertEquals(2, fsoe.connectionCount());
        assertTrue(mdp.writeSafeOutput(0x31, new byte[] {5, 6}));
        assertTrue(mdp.requestState(0x31, DATA.value()));
        cycles(5);
        assertArrayEquals(new byte[] {5, 6}, manager.readInputFrame(1, 0x31, 8));
        // The status map is keyed by slave and connection id in decimal: slave 1 with 0x31 gives
        // "1:49".
        assertEquals(DATA, manager.getAllStatuses().get("1:49").State);
        // Module 2's diagnosis reports the DATA state value and 0.
        assertArrayEquals(new int[] {DATA.value(), 0}, mdp.getModuleDiagnosis(2));
        assertEquals(0x0A, mdp.getDeviceAddress());
        manager.closeAll();
        // closeAll removes only the manager's connection, so the slave's count drops from 2 to 1.
        assertEquals(1, fsoe.connectionCount());
    }

    @Test
    void pdoCodecRoundTripsAndDetectsCrcMismatch() {
        assertEquals(0xDDE2, FSoE.fsoeCrc16("123456789".getBytes(StandardCharsets.US_ASCII)));

        // The layout is for 3 safe data bytes and passes validation as built.
        FSoE.FSoEPdoLayout layout = FSoE.FSoEPdoLayout.create(3);
        layout.validate();
        FSoE.FSoEPdoFrame frame = new FSoE.FSoEPdoFrame();
        frame.Command = FSoE.FSoECommand.DATA;
        frame.ConnectionId = 0x1234;
        frame.SafeData = new byte[] {1, 2, 3};
        byte[] wire = frame.toBytes(layout, null);
        assertEquals(11, wire.length);
        // The DATA command encodes as 0x36 at offset 0, and the low byte 0x34 of the connection id
        // sits at ConnIdOffset.
        assertEquals(0x36, wire[0]);
        assertEquals(0x34, wire[layout.ConnIdOffset]);
        // CRC_0 covers last CRC_0, connection ID and sequence number (low byte first), command and
        // data 0..1; CRC_1 the same with the segment index before data 2.
        assertEquals(FSoE.fsoeCrc16(new byte[] {0, 0, 0x34, 0x12, 1, 0, 0x36, 1, 2}), frame.CrcSegments[0]);
        assertEquals(FSoE.fsoeCrc16(new byte[] {0, 0, 0x34, 0x12, 1, 0, 0x36, 1, 0, 3}), frame.CrcSegments[1]);

        FSoE.FSoEPdoFrame back = FSoE.FSoEPdoFrame.fromBytes(wire, layout, null);
        assertArrayEquals(frame.SafeData, back.SafeData);
        assertArrayEquals(frame.CrcSegments, back.CrcSegments);
        assertEquals(0x1234, back.ConnectionId);
        assertTrue(back.validateCrc(layout));

        // The overload that takes 2 and 0 rejects the same bytes that decode fine with null.
        assertThrows(IllegalStateException.class, () -> FSoE.FSoEPdoFrame.fromBytes(wire, layout, 2, 0));
        byte[] bad = wire.clone();
        // Flipping a bit of data byte 1 means the stored CRC no longer matches, so decoding
        // throws.
        bad[1] ^= 1;
        assertThrows(IllegalStateException.class, () -> FSoE.FSoEPdoFrame.fromBytes(bad, layout, null));
        // Changing a decoded CRC value makes validateCrc fail without decoding again.
        back.CrcSegments[1] ^= 1;
        assertFalse(back.validateCrc(layout));

        // Offset 0 is where the command byte sits, so a CRC placed there fails validate.
        layout.CrcOffsets[0] = 0;
        assertThrows(IllegalArgumentException.class, layout::validate);
    }

    @Test
    void stateTransitionRules() {
        assertTrue(FSoEHelper.isValidStateTransition(RESET, SESSION));
        assertFalse(FSoEHelper.isValidStateTransition(RESET, DATA));
        assertFalse(FSoEHelper.isValidStateTransition(RESET, RESET));
        assertTrue(FSoEHelper.isValidStateTransition(DATA, FAILSAFE));
        assertTrue(FSoEHelper.isValidStateTransition(FAILSAFE, DATA));
        assertFalse(FSoEHelper.isValidStateTransition(PARAMETER, FAILSAFE));
        assertTrue(FSoEHelper.isValidStateTransition(CONNECTION, RESET));

        assertTrue(fsoe.initialize(config(0x0A, 1000)));
        // RESET to FAILSAFE is not a valid step, so the request is refused and recorded.
        assertFalse(fsoe.requestFailsafe());
        assertEquals(FSoEError.INVALID_STATE_TRANSITION, fsoe.lastError());
        // No frames without the slave in OP
        assertTrue(master.setState(EcState.SAFE_OP));
        assertTrue(fsoe.requestData());
        cycles(5);
        // Below OP no frames are exchanged, so the connection stays in RESET and frame count stays
        // 0.
        assertEquals(RESET, fsoe.connectionState());
        assertEquals(0, fsoe.framesReceived());
    }

    @Test
    void watchdogAndCrcErrorsDropDataToFailsafe() throws Exception {
        List<FSoEFailsafeReason> reasons = new ArrayList<>();
        fsoe.addFailsafeListener(e -> reasons.add(e.Reason));
        // The watchdog is 100 ms; the 250 ms sleep without cycles goes past it.
        connectToData(100);
        Thread.sleep(250);
        // checkWatchdog reports the expiry at once, but the state moves to FAILSAFE only on the
        // next cycle.
        assertFalse(fsoe.checkWatchdog());
        assertEquals(MailboxStatus.MAILBOX_ERROR, fsoe.getLastStatus());
        assertEquals(FSoEError.WATCHDOG.value(), fsoe.getLastErrorCode());
        cycles(1);
        assertEquals(FAILSAFE, fsoe.connectionState());
        assertTrue(fsoe.watchdogExpired());
        assertEquals(1, fsoe.watchdogErrorCount());

        // requestData recovers to DATA in one cycle and clears watchdogExpired.
        assertTrue(fsoe.requestData());
        cycles(1);
        assertEquals(DATA, fsoe.connectionState());
        assertFalse(fsoe.watchdogExpired());
        // After fsoe_corrupt the next cycle fails its CRC check: the connection drops to FAILSAFE
        // with one CRC error.
        assertEquals(0, SimControl.control("fsoe_corrupt " + master.masterNumber() + " 1"));
        cycles(1);
        assertEquals(FAILSAFE, fsoe.connectionState());
        assertEquals(1, fsoe.crcErrorCount());
        assertEquals(FSoEError.CRC_ERROR, fsoe.lastError());
        // The listener added at the start sees each failsafe reason in the order it happened.
        assertEquals(List.of(FSoEFailsafeReason.WATCHDOG_TIMEOUT, FSoEFailsafeReason.RECOVERY_TO_DATA,
                FSoEFailsafeReason.CRC_ERROR), reasons);
    }

    @Test
    void slaveRefusesWrongAddressAndParameterLength() {
        // The device is at 0x0A, so a connection to 0x0B stays in RESET with WRONG_ADDRESS.
        assertTrue(fsoe.initialize(config(0x0B, 1000)));
        assertTrue(fsoe.requestData());
        cycles(3);
        assertEquals(RESET, fsoe.connectionState());
        assertEquals(FSoEError.WRONG_ADDRESS, fsoe.lastError());

        assertTrue(fsoe.initialize(config(0x0A, 1000)));
        // downloadParameters accepts 2 bytes and returns 2. The slave refuses them during the
        // handshake with APP_PARAM_LENGTH, and the connection stays in RESET.
        assertEquals(2, fsoe.downloadParameters(new byte[] {1, 0}));
        assertTrue(fsoe.requestData());
        cycles(4);
        assertEquals(RESET, fsoe.connectionState());
        assertEquals(FSoEError.APP_PARAM_LENGTH, fsoe.lastError());
    }

    @Test
    void connectionsAreRefusedBeyondTheRules() {
        // The second slave has no FSoE: initialize fails with mailbox error and NOT_INITIALIZED,
        // and connectionState throws.
        FSoE plain = master.slaves().get(1).fsoe();
        assertFalse(plain.isSupported());
        assertFalse(plain.initialize(config(0x0A, 1000)));
        assertEquals(MailboxStatus.MAILBOX_ERROR, plain.getLastStatus());
        assertEquals(FSoEError.NOT_INITIALIZED.value(), plain.getLastErrorCode());
        assertThrows(IllegalStateException.class, plain::connectionState);
        // A watchdog time of 0 is refused with COMM_PARAM.
        assertFalse(fsoe.initialize(config(0x0A, 0)));
        assertEquals(FSoEError.COMM_PARAM, fsoe.lastError());

        FSoE.FSoEConnectionConfig cfg = config(0x0A, 1000);
        // An explicit id is kept. Once 0x40 is in use, validateConnId rejects it while 0x41
        // passes.
        cfg.ConnectionId = 0x40;
        assertTrue(fsoe.initialize(cfg));
        assertFalse(FSoE.validateConnId(0x40));
        assertTrue(FSoE.validateConnId(0x41));
        // The manager cannot reuse 0x40. A newly built SafeMdp for slave 1 still reports
        // WRONG_CONNECTION_ID for it, so the error is kept beyond the manager's own SafeMdp.
        assertFalse(manager.addConnection((short) 1, 0x40, (short) 0x0A, 100, (short) 2, (short) 2, 0, 0, 0));
        assertEquals(FSoEError.WRONG_CONNECTION_ID.value(), new FSoE.SafeMdp(CalnovexCore.INSTANCE,
                master.masterNumber(), (short) 1).getLastError(0x40));
        // The same request on module 3 is refused.
        assertFalse(manager.addConnection((short) 1, 0x50, (short) 0x0A, 100, (short) 2, (short) 2, 0, 0, 3));

        // Ids 0x51..0x58 give eight accepted connections. The ninth, 0x59, is refused with
        // MAX_CONNECTIONS, and the manager counts 8, without the slave's own or the refused ones.
        for (int id = 0x51; id <= 0x58; id++) {
            assertTrue(manager.addConnection((short) 1, id, (short) 0x0A, 100, (short) 2, (short) 2, 0, 0, 0));
        }
        assertFalse(manager.addConnection((short) 1, 0x59, (short) 0x0A, 100, (short) 2, (short) 2, 0, 0, 0));
        assertEquals(FSoEError.MAX_CONNECTIONS.value(), manager.getMdp(1, 0x51).getLastError(0x59));
        assertEquals(8, manager.getConnectionCount());
    }
}
