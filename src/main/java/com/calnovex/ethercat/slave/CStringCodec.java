package com.calnovex.ethercat.slave;

import java.nio.charset.StandardCharsets;

/**
 * NUL 结尾的原生字符串槽解码 (OD/entry names, SoE name and unit elements).
 */
final class CStringCodec {

    private CStringCodec() {}

    /** Text up to the first NUL (the whole array when there is none), UTF-8; "" for null. */
    static String decode(byte[] bytes) {
        if (bytes == null) return "";
        int len = 0;
        while (len < bytes.length && bytes[len] != 0) len++;
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }

    static String bytesToCString(byte[] bytes) {
        return decode(bytes);
    }
}
