package com.calnovex.ethercat.slave;

import java.nio.charset.StandardCharsets;

/**
 * CoE 字符串类型编解码: picks VISIBLE or UNICODE decoding from the OD data type.
 */
final class StringTypeCodec {

    static final int VISIBLE = 0x0009;
    static final int OCTET = 0x000A;
    static final int UNICODE = 0x000B;

    private StringTypeCodec() {}

    /** The string type of a CoE data type code, or -1 when it is not a string type. */
    static int stringTypeOf(int dataType) {
        int t = dataType & 0xFFFF;
        return (t == VISIBLE || t == OCTET || t == UNICODE) ? t : -1;
    }

    /** Decodes length bytes: UNICODE as UTF-16LE, the others as 8-bit text; both end at a NUL. */
    static String decodeString(int stringType, byte[] data, int length) {
        if (data == null) return "";
        int n = Math.max(0, Math.min(length, data.length));
        if (stringType == UNICODE) {
            int end = 0;
            while (end + 1 < n && (data[end] != 0 || data[end + 1] != 0)) end += 2;
            return new String(data, 0, end, StandardCharsets.UTF_16LE);
        }
        int end = 0;
        while (end < n && data[end] != 0) end++;
        return new String(data, 0, end, StandardCharsets.ISO_8859_1);
    }
}
