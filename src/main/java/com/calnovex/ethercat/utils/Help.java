package com.calnovex.ethercat.utils;

import java.nio.charset.StandardCharsets;

/**
 * 通用辅助方法。
 */
public final class Help {

    private Help() {}

    /** Text of a NUL-terminated native buffer (UTF-8); "" for null, never null. */
    public static String convertBytesToString(byte[] bytes) {
        if (bytes == null) return "";
        int len = 0;
        while (len < bytes.length && bytes[len] != 0) len++;
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }
}
