/*
 * Checks SDO upload and download on the DRIVE slave of adapter "b1": typed, raw, string and
 * complete-access transfers. It also checks the standard CoE abort codes returned for bad requests
 * and the last-error state the CoE object keeps. Not-present answers are cached until reset, and
 * the mailbox does not answer in INIT. Each test binds the adapter itself, because the mailbox
 * test needs to start in INIT.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** SDO upload and download on the DRIVE of adapter b1 (objects 0x2000..0x2004 of segment-b.txt). */
class CoeSdoTest {
    private final EtherCATMaster master = EtherCATMaster.create();

    @AfterEach
    void close() {
        master.close();
    }

    private CoE drive() {
        // Slave index 0 on "b1" is the DRIVE.
        return master.slaves().get(0).coe();
    }

    @Test
    void uploadAndDownloadTypedRawStringAndCompleteAccess() {
        BSim.up(master, "b1", EcState.PRE_OP);
        CoE coe = drive();
        assertEquals(0x1234, coe.sdoReadUInt16((short) 0x2000, (byte) 0).value);
        assertTrue(coe.sdoWriteUInt16((short) 0x2000, (byte) 0, 0xBEEF).ok);
        // 0xBEEF is passed and returned as an unsigned value, so it does not come back as a
        // negative number.
        assertEquals(0xBEEF, coe.sdoReadUInt16((short) 0x2000, (byte) 0).value);
        assertEquals(0xB402L, coe.sdoReadUInt32((short) 0x1018, (byte) 2).value);

        assertEquals("stand in", coe.sdoReadString((short) 0x2001, (byte) 0).value);
        assertTrue(coe.sdoWrite((short) 0x2001, (byte) 0, "axis".getBytes(StandardCharsets.US_ASCII)).ok);
        // Writing 4 bytes replaces the whole string, so the longer previous value does not show
        // through.
        assertEquals("axis", coe.sdoReadString((short) 0x2001, (byte) 0).value);

        // complete access: sub-index 0 in two bytes, INT16, INT16, BOOL
        assertArrayEquals(new byte[] {3, 0, -5, -1, 5, 0, 1}, coe.sdoRead((short) 0x2004, (byte) 0, true).data);
        // The read above decodes as sub-index 0 = 3, then INT16 values -5 and 5 in little-endian
        // order, then BOOL 1. This write starts at sub-index 1, with 5 bytes for -10, 10 and
        // false.
        assertTrue(coe.sdoWrite((short) 0x2004, (byte) 1, new byte[] {-10, -1, 10, 0, 0}, true).ok);
        assertEquals((short) -10, coe.sdoReadInt16((short) 0x2004, (byte) 1).value);
        assertEquals(0, coe.sdoReadUInt8((short) 0x2004, (byte) 3).value);
    }

    @Test
    void failuresCarryTheStandardAbortCodes() {
        BSim.up(master, "b1", EcState.PRE_OP);
        CoE coe = drive();
        // These are the standard CoE aborts: object missing (0x06020000), sub-index missing
        // (0x06090011), write to a read-only entry (0x06010002), and read of a write-only entry
        // (0x06010001). Also length too low (0x06070013) and length too high (0x06070012).
        assertEquals(0x06020000, coe.sdoRead((short) 0x2100, (byte) 0).abortCode);
        assertEquals(0x06090011, coe.sdoRead((short) 0x2004, (byte) 9).abortCode);
        assertEquals(0x06010002, coe.sdoWrite((short) 0x2002, (byte) 0, new byte[4]).abortCode);
        assertEquals(0x06010001, coe.sdoRead((short) 0x2003, (byte) 0).abortCode);
        assertEquals(0x06070013, coe.sdoWrite((short) 0x2000, (byte) 0, new byte[1]).abortCode);
        // For the UINT16 at 0x2000, 1 byte is too short and 3 bytes too long. Complete access from
        // sub-index 1 of 0x2004 needs 5 bytes, so 4 is too short.
        assertEquals(0x06070012, coe.sdoWrite((short) 0x2000, (byte) 0, new byte[3]).abortCode);
        assertEquals(0x06070012, coe.sdoWrite((short) 0x2001, (byte) 0, new byte[17]).abortCode);
        assertEquals(0x06070013, coe.sdoWrite((short) 0x2004, (byte) 1, new byte[4], true).abortCode);
        // The last error, status and code all come from the most recent failed call, the 4-byte
        // complete-access write.
        assertEquals(EtherCATTypes.SDOError.fromValue(0x06070013L), coe.getLastSdoError());
        assertEquals(MailboxStatus.MAILBOX_ERROR, coe.getLastStatus());
        assertEquals(0x06070013L, coe.getLastErrorCode());
        assertEquals(0x1234, coe.sdoReadUInt16((short) 0x2000, (byte) 0).value);   // nothing was written
        assertEquals(MailboxStatus.SUCCESS, coe.getLastStatus());
        assertEquals(0, coe.getLastErrorCode());
    }

    @Test
    void notPresentAnswersAreCachedUntilReset() {
        BSim.up(master, "b1", EcState.PRE_OP);
        CoE coe = drive();
        // The first read of the missing sub-index goes out and caches the not-present answer.
        coe.sdoRead((short) 0x2004, (byte) 9);
        long sent = coe.getSdoStats().requests;
        CoE.SdoReadResult cached = coe.sdoRead((short) 0x2004, (byte) 9);
        assertEquals(0x06090011, cached.abortCode);
        // The repeated read is answered from the cache, so the request count does not change.
        assertEquals(sent, coe.getSdoStats().requests);
        coe.resetNotPresentCache();
        coe.sdoRead((short) 0x2004, (byte) 9);
        assertEquals(sent + 1, coe.getSdoStats().requests);
        // other aborts are asked again every time
        coe.sdoRead((short) 0x2003, (byte) 0);
        coe.sdoRead((short) 0x2003, (byte) 0);
        // One request after the reset, plus two uncached reads of the write-only entry, makes 3.
        assertEquals(sent + 3, coe.getSdoStats().requests);
    }

    @Test
    void theMailboxAnswersFromPreopOnly() {
        // EcState.NONE leaves the master in INIT, where the mailbox is closed.
        BSim.up(master, "b1", EcState.NONE);
        CoE coe = drive();
        CoE.SdoReadResult r = coe.sdoRead((short) 0x2000, (byte) 0);
        assertFalse(r.ok);
        assertEquals(0, r.wkc);
        // The read times out with working counter 0 and is counted once in the timeout statistics.
        assertEquals(EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT, coe.getLastSdoError());
        assertEquals(1, coe.getSdoStats().timeouts);
        assertEquals(MailboxStatus.TIMEOUT, coe.getLastStatus());
        assertTrue(master.setState(EcState.PRE_OP));
        assertTrue(coe.sdoRead((short) 0x2000, (byte) 0).ok);
    }
}
