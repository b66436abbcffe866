package com.calnovex.ethercat.utils;

import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.statics.ProtocolCodes;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.LongByReference;

/**
 * PDO 字段 bit 级读写 — Java 二次封装。
 *
 * <p>底层 {@code EcPdoCodec_*} C API 提供"PDO 字节窗口内按 bit 提取/写入"功能，
 * Java 端对 {@code byte[]} + bit 偏移做类型安全封装，并透传其返回码。
 *
 * <p><b>典型用法 — 读取 PDO 中的 u16 字段</b>：
 * <pre>{@code
 * byte[] inPdo = slave.inputs();
 * long[] tempOut = new long[1];
 * int rc = ValueCodec.extractU64(inPdo, 32, 16, tempOut);
 * if (rc == 0) {
 *     int temperature = (int) tempOut[0];
 * }
 * }</pre>
 *
 * <p><b>典型用法 — 写入单个 bit</b>：
 * <pre>{@code
 * byte[] outPdo = slave.outputs();
 * ValueCodec.insertU64(outPdo, 0, 1, 1);  // bit0 = 1
 * ValueCodec.insertU64(outPdo, 8, 1, 1);  // bit8 = 1
 * }</pre>
 *
 * <p><b>错误处理</b>：
 * <ul>
 *   <li>{@link #OK} = 0</li>
 *   <li>{@link #ERR_INVALID_ARG} = -1（参数非法）</li>
 *   <li>{@link #ERR_OUT_OF_RANGE} = -2（偏移越界）</li>
 * </ul>
 */
public final class ValueCodec {

    private ValueCodec() { /* utility */ }

    // ============================================================
    //  C API 返回码常量镜像
    // ============================================================

    public static final int OK               = 0;
    /**
     * These mirror the native return codes and must keep the same values as the C API.
     */
    public static final int ERR_INVALID_ARG  = -1;
    public static final int ERR_OUT_OF_RANGE = -2;

    // ============================================================
    //  提取（只读）— 从 PDO RAM 副本里读出 bit[bitOffset, bitOffset + bitLength)
    // ============================================================

    /**
     * 提取无符号整数。
     *
     * @param data      PDO 数据数组
     * @param bitOffset 起始 bit 位置
     * @param bitLength 提取宽度
     * @param out       输出缓冲区（单元数组，调用方准备）
     * @return          0 = 成功；data 或 out 为 {@code null} 时 -1；其余为底层返回码
     */
    public static int extractU64(byte[] data, int bitOffset, int bitLength, long[] out) {
        // The null check comes first because data.length is passed to the native call along with
        // the array.
        if (data == null || out == null) {
            return ERR_INVALID_ARG;
        }
        LongByReference ref = new LongByReference(0L);
        // Offsets and lengths count bits, not bytes: bitOffset 32 with bitLength 16 covers bytes 4
        // and 5.
        int rc = CalnovexCore.INSTANCE.EcPdoCodec_ExtractU64(
                data, data.length, bitOffset, bitLength, ref);
        // out[0] is written only on success, so after a failure it keeps whatever the caller put
        // there.
        if (rc == OK) {
            out[0] = ref.getValue();
        }
        // Any other non-zero code comes straight from the native library, unchanged.
        return rc;
    }

    /** 提取有符号整数。 */
    public static int extractI64(byte[] data, int bitOffset, int bitLength, long[] out) {
        // Same null check and write-on-success contract as extractU64.
        if (data == null || out == null) {
            return ERR_INVALID_ARG;
        }
        LongByReference ref = new LongByReference(0L);
        int rc = CalnovexCore.INSTANCE.EcPdoCodec_ExtractI64(
                data, data.length, bitOffset, bitLength, ref);
        if (rc == OK) {
            out[0] = ref.getValue();
        }
        return rc;
    }

    /**
     * 提取 IEEE 754 binary32 浮点数。
     *
     * @return 0 成功；data 或 out 为 {@code null} 时 -1；其余为底层返回码
     */
    public static int extractReal32(byte[] data, int bitOffset, float[] out) {
        if (data == null || out == null) {
            return ERR_INVALID_ARG;
        }
        FloatByReference ref = new FloatByReference(0.0f);
        // The real-number variants take no bit length; the width follows from the type, 32 bits
        // here.
        int rc = CalnovexCore.INSTANCE.EcPdoCodec_ExtractReal32(
                data, data.length, bitOffset, ref);
        if (rc == OK) {
            out[0] = ref.getValue();
        }
        return rc;
    }

    /**
     * 提取 IEEE 754 binary64 浮点数。
     *
     * @return 0 成功；data 或 out 为 {@code null} 时 -1；其余为底层返回码
     */
    public static int extractReal64(byte[] data, int bitOffset, double[] out) {
        if (data == null || out == null) {
            return ERR_INVALID_ARG;
        }
        DoubleByReference ref = new DoubleByReference(0.0);
        // 64 bits wide; out[0] again changes only on OK.
        int rc = CalnovexCore.INSTANCE.EcPdoCodec_ExtractReal64(
                data, data.length, bitOffset, ref);
        if (rc == OK) {
            out[0] = ref.getValue();
        }
        return rc;
    }

    // ============================================================
    //  插入（写入）— 把 value 的 bit[0..bitLength) 写到 PDO 指定 bit 窗口
    // ============================================================

    /**
     * 插入无符号整数。
     *
     * @param data      PDO 数据数组（会被就地写入）
     * @param bitOffset 起始 bit 位置
     * @param bitLength 写入宽度
     * @param val       要写入的 value 的低 bitLength 位
     * @return          0 成功；data 为 {@code null} 时 -1；其余为底层返回码
     */
    public static int insertU64(byte[] data, int bitOffset, int bitLength, long val) {
        if (data == null) {
            return ERR_INVALID_ARG;
        }
        // The array is written in place, so it must be the buffer that is actually used. Failures
        // are reported only through the return code, never thrown.
        return CalnovexCore.INSTANCE.EcPdoCodec_InsertU64(data, data.length,
                bitOffset, bitLength, val);
    }

    /** 插入有符号整数。 */
    public static int insertI64(byte[] data, int bitOffset, int bitLength, long val) {
        if (data == null) {
            return ERR_INVALID_ARG;
        }
        return CalnovexCore.INSTANCE.EcPdoCodec_InsertI64(data, data.length,
                bitOffset, bitLength, val);
    }

    /** 插入 IEEE 754 binary32。 */
    public static int insertReal32(byte[] data, int bitOffset, float val) {
        if (data == null) {
            return ERR_INVALID_ARG;
        }
        return CalnovexCore.INSTANCE.EcPdoCodec_InsertReal32(data, data.length,
                bitOffset, val);
    }

    /** 插入 IEEE 754 binary64。 */
    public static int insertReal64(byte[] data, int bitOffset, double val) {
        if (data == null) {
            return ERR_INVALID_ARG;
        }
        return CalnovexCore.INSTANCE.EcPdoCodec_InsertReal64(data, data.length,
                bitOffset, val);
    }

    // ============================================================
    //  便捷工具 — 业务侧常用的"按字节宽度编码"快捷方法
    // ============================================================

    /**
     * 新建 byte[byteSize]，并从 bit 0 起写入 value 的低 bitLength 位。
     *
     * @param byteSize    字节数组长度
     * @param bitLength   写入的 bit 数
     * @param bits        要写入的值
     * @return            编码后的字节数组（已分配好 byteSize）
     * @throws IllegalStateException 编码失败
     */
    public static byte[] encodeScalar(int byteSize, int bitLength, long bits) {
        // The buffer starts zeroed, so bits beyond bitLength stay 0. For example, byteSize 4
        // with bitLength 16 fills only the first 16 bits.
        byte[] buf = new byte[byteSize];
        int rc = insertU64(buf, 0, bitLength, bits);
        // Unlike insertU64, a failure here throws, so callers such as BaseData get an exception
        // rather than a code.
        if (rc != OK) {
            throw new IllegalStateException(
                    "ValueCodec.encodeScalar: 编码 " + bitLength +
                            " bit 值失败 (bytes=" + byteSize + ")");
        }
        return buf;
    }

    /**
     * IEEE 754 binary32 编码为 4 字节数组。
     */
    public static byte[] encodeReal32(float v) {
        // Always exactly four bytes, the binary32 width.
        byte[] buf = new byte[4];
        int rc = insertReal32(buf, 0, v);
        if (rc != OK) {
            throw new IllegalStateException("ValueCodec.encodeReal32: 编码失败");
        }
        return buf;
    }

    /**
     * IEEE 754 binary64 编码为 8 字节数组。
     */
    public static byte[] encodeReal64(double v) {
        byte[] buf = new byte[8];
        int rc = insertReal64(buf, 0, v);
        if (rc != OK) {
            throw new IllegalStateException("ValueCodec.encodeReal64: 编码失败");
        }
        return buf;
    }

    // ============================================================
    //  便捷工具 — 失败返回 null（适合"失败就给默认值"调用链）
    // ============================================================

    /**
     * 提取无符号整数 — 失败返回 {@code null}（不抛异常）。
     */
    public static Long extractU64OrNull(byte[] data, int bitOffset, int bitLength) {
        long[] out = new long[1];
        // null stands for any non-OK code, including a null data array; the specific code is lost.
        return extractU64(data, bitOffset, bitLength, out) == OK ? out[0] : null;
    }

    /** 提取有符号整数 — 失败返回 {@code null}（不抛异常）。 */
    public static Long extractI64OrNull(byte[] data, int bitOffset, int bitLength) {
        long[] out = new long[1];
        return extractI64(data, bitOffset, bitLength, out) == OK ? out[0] : null;
    }

    /** 提取 IEEE 754 binary32 — 失败返回 {@code null}。 */
    public static Float extractReal32OrNull(byte[] data, int bitOffset) {
        float[] out = new float[1];
        // Same rule: null on any failure, the boxed value otherwise.
        return extractReal32(data, bitOffset, out) == OK ? out[0] : null;
    }

    /** 提取 IEEE 754 binary64 — 失败返回 {@code null}。 */
    public static Double extractReal64OrNull(byte[] data, int bitOffset) {
        double[] out = new double[1];
        return extractReal64(data, bitOffset, out) == OK ? out[0] : null;
    }

    // ============================================================
    //  类型桥接 — 委托给 ProtocolCodes
    // ============================================================

    /**
     * 返回 PDO 数据类型常量占用的 bit 数，委托给 {@link ProtocolCodes}。
     *
     * @param dtype PDO 数据类型常量
     * @return bit 数
     */
    public static int typeBitSize(int dtype) {
        // Delegates unchanged; the mapping lives in ProtocolCodes.
        return ProtocolCodes.pdoDataTypeBitSize(dtype);
    }

    /**
     * 返回 PDO 数据类型常量的名称，诊断日志用。
     */
    public static String typeName(int dtype) {
        return ProtocolCodes.pdoDataTypeName(dtype);
    }
}
