/*
 * Pins the lookup and rule functions for EtherCAT and CiA protocol codes. These cover AL status,
 * SDO abort, emergency, SoE and mailbox error texts, the state machine, CiA 402 modes and homing,
 * port topology, mailbox counters and coupler detection. ProtocolCodes returns a fixed Chinese
 * string for an unknown code, while PrintHelper wraps the same AL lookups and substitutes its own
 * English fallback.
 */
package com.calnovex.ethercat.statics;

import com.calnovex.ethercat.slave.CoE;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtocolCodesTest {

    @Test
    void standardCodeGetsItsTextAndUnknownCodeTheJavaFallback() {
        // Both routes give the same text for a known AL status code.
        assertEquals("Sync manager watchdog", ProtocolCodes.alStatusDescription(0x001B));
        assertEquals("Sync manager watchdog", PrintHelper.getALStatusDescription(0x001B));
        assertEquals("Object does not exist in the object dictionary", ProtocolCodes.sdoAbortDescription(0x06020000L));
        assertEquals("DC link over-voltage", ProtocolCodes.emcyDescription(0x3210));
        assertEquals("No IDN", ProtocolCodes.soeErrorDescription(0x1001));
        assertEquals("The mailbox protocol is not supported", ProtocolCodes.mailboxErrorDescription(2));

        // For an unknown code ProtocolCodes yields its Chinese fallback, while PrintHelper formats
        // "Unknown (0x7777)" and gives an empty recovery hint.
        assertEquals("未知错误", ProtocolCodes.alStatusDescription(0x7777));
        assertEquals("Unknown (0x7777)", PrintHelper.getALStatusDescription(0x7777));
        assertEquals("", PrintHelper.getALStatusRecoveryHint(0x7777));
        assertEquals("未知错误", ProtocolCodes.sdoAbortDescription(0x0D000001L));
        assertEquals("未知错误", ProtocolCodes.soeErrorDescription(0x7777));
        // Mode 5 has no name, matching the -1 it gets from cia402ModeToSupportedBit below.
        assertEquals("unknown", ProtocolCodes.cia402GetModeNameEn(5));
    }

    @Test
    void codeClassesAndFlags() {
        // 0x8001 is classed as vendor specific; the standard code 0x001B is not.
        assertTrue(PrintHelper.isALStatusVendorSpecific(0x8001));
        assertFalse(ProtocolCodes.alStatusIsVendorSpecific(0x001B));
        assertEquals(0, PrintHelper.getALStatusSeverity(0));
        // Code 0 has severity 0, and 0x0014 ranks above 0x001B.
        assertTrue(ProtocolCodes.alStatusSeverity(0x0014) > ProtocolCodes.alStatusSeverity(0x001B));

        // Retryable and deterministic fall on opposite sides for these two codes. 0x0D000001,
        // which the tables do not know, is not deterministic.
        assertTrue(ProtocolCodes.sdoAbortIsRetryable(0x05040000L));
        assertFalse(CoE.isDeterministicSdoAbort(0x05040000L));
        assertTrue(CoE.isDeterministicSdoAbort(0x06090011L));
        assertFalse(ProtocolCodes.sdoAbortIsRetryable(0x06090011L));
        assertFalse(CoE.isDeterministicSdoAbort(0x0D000001L));

        // The class keeps the top hex digit: 0x2310 maps to 0x2000, named Current.
        assertEquals(0x2000, ProtocolCodes.emcyClass(0x2310));
        assertEquals("Current", ProtocolCodes.emcyClassName(ProtocolCodes.emcyClass(0x2310)));
        // An unlisted device-specific code still gets its class name, while its own description
        // falls back.
        assertEquals("Device specific", ProtocolCodes.emcyClassName(ProtocolCodes.emcyClass(0xFF42)));
        assertEquals("未知错误", ProtocolCodes.emcyDescription(0xFF42));
        assertTrue(ProtocolCodes.emcyIsRecovery(0));
        // Bits 0, 1 and 3 of 0x0B name generic error, current and temperature; zero prints as no
        // error.
        assertEquals("0x0B: generic error, current, temperature", ProtocolCodes.emcyFormatErrorRegister(0x0B));
        assertEquals("0x00: no error", ProtocolCodes.emcyFormatErrorRegister(0));
    }

    @Test
    void stateMachineRules() {
        // State values follow the EtherCAT AL codes: 1 INIT, 2 PRE-OP, 3 BOOT, 4 SAFE-OP, 8 OP.
        // Stepping down to INIT is allowed, but INIT cannot jump to OP, PRE-OP cannot go to BOOT,
        // and 5 to 5 is refused.
        assertTrue(ProtocolCodes.ecStateIsValidTransition(4, 8));
        assertTrue(ProtocolCodes.ecStateIsValidTransition(8, 1));
        assertFalse(ProtocolCodes.ecStateIsValidTransition(1, 8));
        assertFalse(ProtocolCodes.ecStateIsValidTransition(2, 3));
        assertFalse(ProtocolCodes.ecStateIsValidTransition(5, 5));

        // The path lists the states to pass through, without the start. From BOOT it goes through
        // INIT first; the error bit 0x10 is stripped, so 0x12 starts from PRE-OP; the same state
        // gives an empty path.
        assertArrayEquals(new short[]{2, 4, 8}, ProtocolCodes.ecStateGetTransitionPath(1, 8));
        assertArrayEquals(new short[]{1, 2, 4, 8}, ProtocolCodes.ecStateGetTransitionPath(3, 8));
        assertArrayEquals(new short[]{1, 3}, ProtocolCodes.ecStateGetTransitionPath(0x12, 3));
        assertArrayEquals(new short[0], ProtocolCodes.ecStateGetTransitionPath(4, 4));

        // Pinned types: PRE-OP to SAFE-OP is 1, OP to PRE-OP is 2, INIT to BOOT is 3, and INIT
        // straight to SAFE-OP is -1.
        assertEquals(1, ProtocolCodes.ecStateGetTransitionType(2, 4));
        assertEquals(2, ProtocolCodes.ecStateGetTransitionType(8, 2));
        assertEquals(3, ProtocolCodes.ecStateGetTransitionType(1, 3));
        assertEquals(-1, ProtocolCodes.ecStateGetTransitionType(1, 4));

        // 0x14 is SAFE-OP with the 0x10 error bit set; stripping the bit leaves 4.
        assertTrue(ProtocolCodes.ecStateHasErrorAck(0x14));
        assertEquals(4, ProtocolCodes.ecStateStripErrorAck(0x14));
        assertEquals("SAFE-OP + ERROR", ProtocolCodes.ecStateGetNameEn(0x14));
        assertEquals("运行", ProtocolCodes.ecStateGetName(8));
    }

    @Test
    void modesPortsAndCounters() {
        // 0x3A1 sets bits 0, 5, 7, 8 and 9, which expand to modes 1, 6, 8, 9 and 10. Mode 6 maps
        // back to bit 5, mode 5 has no bit, and mode 7 is not in the mask.
        assertArrayEquals(new byte[]{1, 6, 8, 9, 10}, ProtocolCodes.cia402ExpandSupportedMask(0x3A1));
        assertEquals(5, ProtocolCodes.cia402ModeToSupportedBit(6));
        assertEquals(-1, ProtocolCodes.cia402ModeToSupportedBit(5));
        assertFalse(ProtocolCodes.cia402IsModeSupportedInMask(0x3A1, 7));
        // Mode 8 needs distributed clocks; mode 1 does not.
        assertTrue(ProtocolCodes.cia402RequiresDC(8));
        assertFalse(ProtocolCodes.cia402RequiresDC(1));

        // There are 32 standard homing methods; 15 and -3 are not among them.
        byte[] homing = ProtocolCodes.cia402ListStandardHomingMethods();
        assertEquals(32, homing.length);
        assertFalse(ProtocolCodes.cia402IsStandardHomingMethod(15));
        assertFalse(ProtocolCodes.cia402IsStandardHomingMethod(-3));
        assertEquals(-1, ProtocolCodes.cia402GetHomingDirection(17));
        assertEquals(1, ProtocolCodes.cia402GetHomingDirection(34));
        assertEquals(-1, ProtocolCodes.cia402GetHomingTrigger(36));

        // Three active ports in 0x0B give topology 3; all four in 0x0F give the cross topology.
        assertEquals(3, ProtocolCodes.pdoGetTopology(0x0B));
        assertEquals("cross", ProtocolCodes.pdoGetTopologyNameEn(ProtocolCodes.pdoGetTopology(0x0F)));
        assertTrue(ProtocolCodes.pdoIsPortActive(0x0B, 3));
        assertFalse(ProtocolCodes.pdoIsPortActive(0x0B, 2));
        assertEquals("未知错误", ProtocolCodes.diagTopologyDescription(255));

        // The counter cycles from 1 to 7: 3 goes to 4, 7 wraps to 1, and 0 restarts at 1.
        assertEquals(4, ProtocolCodes.mailboxNextCounter(3));
        assertEquals(1, ProtocolCodes.mailboxNextCounter(7));
        assertEquals(1, ProtocolCodes.mailboxNextCounter(0));
    }

    @Test
    void couplersAndVendorNamesComeFromTheSegment() {
        // Coupler and terminal rules depend on the vendor and product pair. Vendor 0xE99 with
        // product 0x1001 is detected as type 0, and 0xE99 has no vendor name.
        assertTrue(ProtocolCodes.couplerIsCoupler(0xD00, 0x100));
        assertTrue(ProtocolCodes.couplerIsTerminal(0xD00, 0x208));
        assertFalse(ProtocolCodes.couplerIsCoupler(0xD00, 0x208));
        assertEquals(0, ProtocolCodes.couplerDetectDeviceType(0xE99, 0x1001));
        assertEquals("耦合器", ProtocolCodes.couplerDeviceTypeName(ProtocolCodes.couplerDetectDeviceType(0xD00, 0x100)));
        assertEquals("Vendor D", ProtocolCodes.couplerVendorNameEn(0xD00));
        assertEquals("unknown", ProtocolCodes.couplerVendorNameEn(0xE99));
    }
}
