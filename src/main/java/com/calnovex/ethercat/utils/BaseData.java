/*
 * Holds one typed value as a private byte array and converts it to and from Java primitives and
 * strings. The type fixes the initial buffer size through getTypeSize: numeric types use their
 * byte size, string-like types a default capacity. Reads decode from bit 0 through ValueCodec and
 * return 0, false or an empty string on short buffers or codec failure. Writes go through
 * storeValue, which checks the requested width against the type's byte size and replaces the whole
 * buffer with freshly encoded bytes. The constructor, getRawData and setRawData copy arrays, so
 * callers never share the internal buffer.
 */
package com.calnovex.ethercat.utils;

import com.calnovex.ethercat.data.EcDataType;

import java.nio.charset.StandardCharsets;

/**
 * 基础数据封装类
 * <p>
 * 用于存储和管理 EtherCAT 主站数据传输的基础单元，支持各种数据类型的读写操作。
 * 数值类型的字节数由 {@link EcDataType#byteSize()} 决定。
 * </p>
 */
@SuppressWarnings({"unused", "all"})
public class BaseData {

    private final EcDataType type;
    // Not null after construction, because each assignment uses a clone, a new array or an encoder
    // result.
    private byte[] rawData;

    // ========== 构造方法 ==========

    public BaseData(EcDataType type) {
        this.type = type;
        // A VISIBLE_STRING starts as 256 zero bytes, a numeric type as its byte size in zero
        // bytes, and a null type as an empty array.
        this.rawData = new byte[getTypeSize(type)];
    }

    public BaseData(EcDataType type, byte[] data) {
        this.type = type;
        if (data != null) {
            // Copies the caller's array so later changes to it do not alter this value; unlike
            // setRawData, its length is not checked against the type.
            this.rawData = data.clone();
        } else {
            this.rawData = new byte[getTypeSize(type)];
        }
    }

    // ========== 基础访问 ==========

    public EcDataType getType() { return type; }

    public synchronized byte[] getRawData() {
        return (rawData != null) ? rawData.clone() : new byte[0];
    }

    public synchronized boolean setRawData(byte[] data) {
        if (data == null) return false;
        // Numeric types need exactly getTypeSize bytes, e.g. 4 for a 4-byte type, and otherwise
        // keep the old value and return false; string types accept any length.
        if (!isStringType() && data.length != getTypeSize(type)) return false;
        this.rawData = data.clone();
        return true;
    }

    private boolean isStringType() {
        return type == EcDataType.VISIBLE_STRING
                || type == EcDataType.UNICODE_STRING
                || type == EcDataType.OCTET_STRING
                || type == EcDataType.DOMAIN;
    }

    // ========== 读方法（经 ValueCodec 解析，失败返回 0） ==========

    public boolean readBool() {
        if (rawData == null || rawData.length < 1) return false;
        long[] out = new long[1];
        // Only a single bit at offset 0 decides the result, and a codec error also gives false.
        return ValueCodec.extractU64(rawData, 0, 1, out) == ValueCodec.OK && out[0] != 0L;
    }

    public int readU8() {
        if (rawData == null || rawData.length < 1) return 0;
        long[] out = new long[1];
        return ValueCodec.extractU64(rawData, 0, 8, out) == ValueCodec.OK ? (int) out[0] : 0;
    }

    public int readI8() {
        if (rawData == null || rawData.length < 1) return 0;
        long[] out = new long[1];
        return ValueCodec.extractI64(rawData, 0, 8, out) == ValueCodec.OK ? (int) out[0] : 0;
    }

    public int readU16() {
        // The length guard returns 0 before the codec is called when the buffer is too short for
        // the width, e.g. a 1-byte buffer here.
        if (rawData == null || rawData.length < 2) return 0;
        long[] out = new long[1];
        return ValueCodec.extractU64(rawData, 0, 16, out) == ValueCodec.OK ? (int) out[0] : 0;
    }

    public short readI16() {
        if (rawData == null || rawData.length < 2) return 0;
        long[] out = new long[1];
        return ValueCodec.extractI64(rawData, 0, 16, out) == ValueCodec.OK ? (short) out[0] : 0;
    }

    // Returned as long so the full unsigned 32-bit range fits.
    public long readU32() {
        if (rawData == null || rawData.length < 4) return 0L;
        long[] out = new long[1];
        return ValueCodec.extractU64(rawData, 0, 32, out) == ValueCodec.OK ? out[0] : 0L;
    }

    public int readI32() {
        if (rawData == null || rawData.length < 4) return 0;
        long[] out = new long[1];
        return ValueCodec.extractI64(rawData, 0, 32, out) == ValueCodec.OK ? (int) out[0] : 0;
    }

    public long readI64() {
        if (rawData == null || rawData.length < 8) return 0L;
        long[] out = new long[1];
        return ValueCodec.extractI64(rawData, 0, 64, out) == ValueCodec.OK ? out[0] : 0L;
    }

    public float readF32() {
        if (rawData == null || rawData.length < 4) return 0.0f;
        float[] out = new float[1];
        return ValueCodec.extractReal32(rawData, 0, out) == ValueCodec.OK ? out[0] : 0.0f;
    }

    public double readF64() {
        if (rawData == null || rawData.length < 8) return 0.0;
        double[] out = new double[1];
        return ValueCodec.extractReal64(rawData, 0, out) == ValueCodec.OK ? out[0] : 0.0;
    }

    public String readString() {
        if (rawData == null || rawData.length == 0) return "";
        // Text ends at the first NUL byte or the buffer end, so bytes 41 42 00 43 decode as "AB";
        // the bytes are decoded as UTF-8 whatever the string type.
        int len = rawData.length;
        for (int i = 0; i < rawData.length; i++) {
            if (rawData[i] == 0) { len = i; break; }
        }
        return new String(rawData, 0, len, StandardCharsets.UTF_8);
    }

    // ========== 写方法（统一走 ValueCodec.encodeScalar / encodeReal*） ==========

    /**
     * 校验长度后写入编码字节
     *
     * @param byteSize 期望的字节数（1/2/4/8）
     * @param bits     bit 流值（标量用 long；浮点 32 位用 floatToRawIntBits，64 位用 doubleToRawLongBits）
     * @param isReal   true 表示走浮点编码分支
     */
    private synchronized boolean storeValue(int byteSize, long bits, boolean isReal) {
        // Compares against byteSize() itself rather than getTypeSize, so a null type (-1) or a
        // non-positive byte size rejects every write. A width mismatch such as writeU16 on a
        // 4-byte type returns false without touching the buffer.
        int actualSize = (type != null) ? type.byteSize() : -1;
        if (actualSize != byteSize) return false;
        // For reals, the float or double bits carried in the long are turned back into the value
        // before encoding; scalars write byteSize*8 bits from bit 0, e.g. 2 bytes give 16 bits.
        this.rawData = isReal
                ? (byteSize == 4 ? ValueCodec.encodeReal32(Float.intBitsToFloat((int) bits))
                                  : ValueCodec.encodeReal64(Double.longBitsToDouble(bits)))
                : ValueCodec.encodeScalar(byteSize, byteSize * 8, bits);
        return true;
    }

    // writeBool stores 1 or 0 and succeeds only for a type whose byte size is 1.
    public boolean writeBool(boolean v) { return storeValue(1, v ? 1L : 0L, false); }
    public boolean writeU8(int v)       { return storeValue(1, v,           false); }
    public boolean writeU16(int v)      { return storeValue(2, v,           false); }
    public boolean writeU32(long v)     { return storeValue(4, v,           false); }
    public boolean writeF32(float v)    { return storeValue(4, Float.floatToRawIntBits(v), true); }
    public boolean writeF64(double v)   { return storeValue(8, Double.doubleToRawLongBits(v), true); }

    // ========== 工具方法 ==========

    /**
     * 数值类型取 {@link EcDataType#byteSize()}（非正数时取 1）；字符串类型没有固定字节数，
     * 返回通用占位值
     */
    public static int getTypeSize(EcDataType type) {
        // A null type gives 0, which leaves the constructor with an empty buffer.
        if (type == null) return 0;
        if (type == EcDataType.VISIBLE_STRING
                || type == EcDataType.OCTET_STRING
                || type == EcDataType.DOMAIN) return 256;
        if (type == EcDataType.UNICODE_STRING) return 512;

        int sz = type.byteSize();
        // A non-positive byte size is raised to 1, so a non-null numeric type never gets an empty
        // buffer.
        return sz > 0 ? sz : 1;
    }

    /**
     * 将字节数组转换为十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) hex.append(' ');
            // Masking with 0xFF prints byte -1 as FF rather than a sign-extended value; {0x0A,
            // (byte) 0xFF} becomes "0A FF".
            hex.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return hex.toString();
    }

    /**
     * 将十六进制字符串转换为字节数组
     */
    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null || hexStr.isEmpty()) return new byte[0];
        // Whitespace is removed first, so the spaced output of bytesToHex parses back.
        hexStr = hexStr.replaceAll("\\s+", "");
        // An odd digit count gets a leading zero: "ABC" becomes "0ABC" and yields {0x0A, 0xBC}.
        if (hexStr.length() % 2 != 0) hexStr = "0" + hexStr;
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Integer.parseInt throws NumberFormatException for any pair that is not hex.
            result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("BaseData[类型=%s, 数据=%s]", type, bytesToHex(rawData));
    }
}
