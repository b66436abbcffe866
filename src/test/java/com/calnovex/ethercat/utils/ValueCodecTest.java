/*
 * Checks the bit-level codec that reads and writes integer and float fields at any bit offset and
 * width inside a byte buffer. It also covers the BaseData typed value wrapper and the tables of
 * data type sizes and names. Status-returning calls report OK, ERR_OUT_OF_RANGE or ERR_INVALID_ARG
 * and leave the buffer and output untouched on error. The OrNull variants return null instead, and
 * ProtocolCodes carries the code in an exception.
 */
package com.calnovex.ethercat.utils;

import com.calnovex.ethercat.data.EcDataType;
import com.calnovex.ethercat.statics.ProtocolCodes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ValueCodecTest {

    @Test
    void fieldsAreReadAndWrittenBitExactAtAnyOffset() {
        byte[] pdo = new byte[6];
        // Bits are counted from the least significant bit of byte 0: 0xABC shifted up 3 bits is
        // 0x55E0, stored low byte first as E0 55.
        assertEquals(ValueCodec.OK, ValueCodec.insertU64(pdo, 3, 12, 0xABC));
        assertArrayEquals(new byte[]{(byte) 0xE0, 0x55, 0, 0, 0, 0}, pdo);
        assertEquals(0xABC, ValueCodec.extractU64OrNull(pdo, 3, 12));
        // Bit 11 of the 12-bit field is set, so the signed read sign-extends it: 0xABC - 0x1000 =
        // -1348.
        assertEquals(0xABC - 0x1000, ValueCodec.extractI64OrNull(pdo, 3, 12));

        // A 32-bit float at bit 15 straddles byte boundaries and ends at bit 47, just inside the
        // 48 bits of six bytes.
        assertEquals(ValueCodec.OK, ValueCodec.insertReal32(pdo, 15, -2.75f));
        assertEquals(-2.75f, ValueCodec.extractReal32OrNull(pdo, 15));

        BaseData word = new BaseData(EcDataType.INTEGER16);
        word.writeU16(0xFFFE);
        // The same 16 bits, 0xFFFE, read as signed give -2.
        assertEquals(-2, word.readI16());
        assertEquals(0xFFFE, word.readU16());
        BaseData real = new BaseData(EcDataType.REAL64);
        real.writeF64(Math.PI);
        assertEquals(Math.PI, real.readF64());
    }

    @Test
    void fullWidthFieldsAndNeighbouringBits() {
        byte[] buf = new byte[9];
        java.util.Arrays.fill(buf, (byte) 0xFF);
        // An unsigned 64-bit field fills the whole long, so all ones come back as -1L.
        assertEquals(-1L, ValueCodec.extractU64OrNull(buf, 0, 64));
        // A 1-bit field is its own sign bit: read as signed it gives -1, read as unsigned it gives
        // 1.
        assertEquals(-1L, ValueCodec.extractI64OrNull(buf, 7, 1));
        assertEquals(1L, ValueCodec.extractU64OrNull(buf, 7, 1));

        // 64 bits at an odd offset span nine bytes; the bits around the field stay set.
        assertEquals(ValueCodec.OK, ValueCodec.insertU64(buf, 4, 64, 0x0123456789ABCDEFL));
        assertEquals(0x0123456789ABCDEFL, ValueCodec.extractU64OrNull(buf, 4, 64));
        assertEquals(0x0F, buf[0] & 0x0F);
        assertEquals(0xF0, buf[8] & 0xF0);

        // Writing -1 in 8 bits at offset 4 sets the high nibble of byte 0 and the low nibble of
        // byte 1. Byte 0's low nibble was already set, so byte 0 reads 0xFF.
        assertEquals(ValueCodec.OK, ValueCodec.insertI64(buf, 4, 8, -1));
        assertEquals(0xFF, buf[0] & 0xFF);
        assertEquals(0x0F, buf[1] & 0x0F);
    }

    @Test
    void requestsOutsideTheBufferOrWidthGiveTheCodecError() {
        byte[] two = {0x12, 0x34};
        long[] out = {77};
        // Offset 9 plus width 8 needs bit 16 of a 16-bit buffer, so the read fails and out keeps
        // 77. Offset 8 ends exactly at the last bit and reads byte 1.
        assertEquals(ValueCodec.ERR_OUT_OF_RANGE, ValueCodec.extractU64(two, 9, 8, out));
        assertEquals(77, out[0]);
        assertEquals(ValueCodec.OK, ValueCodec.extractU64(two, 8, 8, out));
        assertEquals(0x34, out[0]);
        assertEquals(ValueCodec.ERR_OUT_OF_RANGE, ValueCodec.insertU64(two, 12, 5, 0));
        assertArrayEquals(new byte[]{0x12, 0x34}, two);
        // Each of these needs 32 bits from a 16-bit buffer.
        assertNull(ValueCodec.extractReal32OrNull(two, 0));
        assertNull(ValueCodec.extractU64OrNull(two, 0, 32));

        // A width of 0 or 65 and a negative offset give ERR_INVALID_ARG, even where the buffer
        // would have room.
        assertEquals(ValueCodec.ERR_INVALID_ARG, ValueCodec.extractU64(two, 0, 0, out));
        assertEquals(ValueCodec.ERR_INVALID_ARG, ValueCodec.insertU64(new byte[16], 0, 65, 0));
        assertEquals(ValueCodec.ERR_INVALID_ARG, ValueCodec.extractI64(two, -1, 4, out));

        // 4 + 16 = 20 bits exceed the 16-bit buffer, and the thrown exception carries the codec's
        // out-of-range code.
        ProtocolCodes.PdoCodecException e = assertThrows(ProtocolCodes.PdoCodecException.class,
                () -> ProtocolCodes.pdoExtractU64(two, 4, 16));
        assertEquals(ValueCodec.ERR_OUT_OF_RANGE, e.getErrorCode());
        assertThrows(IllegalStateException.class, () -> ValueCodec.encodeScalar(1, 16, 5));
    }

    @Test
    void dataTypeSizesAndNames() {
        // Sizes are in bits and need not be whole bytes. A code with no entry gives size 0 and the
        // name "unknown".
        assertEquals(32, ValueCodec.typeBitSize(0x0007));
        assertEquals(24, ValueCodec.typeBitSize(0x0016));
        assertEquals(3, ValueCodec.typeBitSize(0x0032));
        assertEquals("REAL64", ValueCodec.typeName(0x0011));
        assertEquals(0, ValueCodec.typeBitSize(0x0099));
        assertEquals("unknown", ValueCodec.typeName(0x0099));
    }
}
