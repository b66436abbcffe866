/*
 * Holds one failed SDO read or write on a slave as an immutable record. The constructor normalises
 * its inputs: index, sub-index and abort code are masked to their unsigned widths, and a null
 * error becomes UNKNOWN_ERROR. toString formats them in hex for logs.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EtherCATTypes;

import java.time.Instant;

public final class SdoErrorEventArgs {
    public final int slaveIndex;
    public final int index;
    public final int subIndex;
    public final boolean isWrite;
    public final EtherCATTypes.SDOError error;
    public final long abortCode;
    public final Instant timestampUtc;

    public SdoErrorEventArgs(int slaveIndex, int index, int subIndex, boolean isWrite,
                             EtherCATTypes.SDOError error, long abortCodeUnsigned, Instant timestampUtc) {
        this.slaveIndex = slaveIndex;
        // Masking keeps the values in range; an index of -1 is stored as 0xFFFF, and a sub-index
        // of 0x1FF as 0xFF.
        this.index = index & 0xFFFF;
        this.subIndex = subIndex & 0xFF;
        this.isWrite = isWrite;
        this.error = (error != null) ? error : EtherCATTypes.SDOError.UNKNOWN_ERROR;
        // A code that was sign-extended from int, such as 0xFFFFFFFF80000000, is stored as
        // 0x80000000 (2147483648).
        this.abortCode = abortCodeUnsigned & 0xFFFFFFFFL;
        this.timestampUtc = timestampUtc;
    }

    @Override
    public String toString() {
        // Index and sub-index print as 4 and 2 hex digits, the abort code as 8, and a null
        // timestamp as the text "null".
        return String.format(
                "SdoError{从站=%d %s 0x%04X:%02X 错误=%s Abort=0x%08X 时刻=%s}",
                slaveIndex, isWrite ? "写" : "读", index, subIndex,
                error, abortCode, timestampUtc != null ? timestampUtc.toString() : "null");
    }
}
