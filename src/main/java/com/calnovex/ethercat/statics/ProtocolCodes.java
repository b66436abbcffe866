package com.calnovex.ethercat.statics;

import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * EtherCAT 协议通用纯函数静态方法类。
 *
 * <p>封装 {@link com.calnovex.ethercat.master.CalnovexCore} 中「查询 / 枚举 / 文本描述 / PDO
 * 编解码」类 native 函数，不需要主站上下文即可调用（UI 状态栏、日志打印、故障码解释、PDO 缓冲手工编解码等）。
 *
 * <p><b>错误约定：</b>
 * <ul>
 *   <li>文本查询失败返回默认文本（{@code "未知错误"} / {@code "unknown"} / {@code ""}），不抛异常</li>
 *   <li>数值 / 布尔查询失败返回默认值（0 / -1 / false 等，见各方法说明）</li>
 *   <li>PDO 提取参数非法抛 {@link IllegalArgumentException}，native 返回非 0 抛 {@link PdoCodecException}；
 *       {@code pdoTryExtract*} 变体改为返回 {@link Optional#empty()}</li>
 *   <li>PDO 写入返回 true=成功 / false=失败</li>
 * </ul>
 *
 * <p><b>字符串约定：</b>由调用方缓冲区输出的文本按首个 {@code '\0'} 截断后返回，
 * 调用方拿到的就是干净的 Java 字符串。
 *
 * <p><b>典型用法：</b>
 * <pre>{@code
 * // AL 状态码解释
 * String desc = ProtocolCodes.alStatusDescription(0x0026);
 * int    sev  = ProtocolCodes.alStatusSeverity(0x0026);
 *
 * // PDO 手工解码（已有原始 procData 缓冲）
 * long    u64 = ProtocolCodes.pdoExtractU64(procData, offset, 32);
 * boolean ok  = ProtocolCodes.pdoInsertU64(outBuf, offset, 32, 12345L);
 *
 * // 状态机转换路径
 * short[] path = ProtocolCodes.ecStateGetTransitionPath(4, 8);
 * int     type = ProtocolCodes.ecStateGetTransitionType(4, 8);
 * }</pre>
 */
public final class ProtocolCodes {
    private static final String DEFAULT_ERROR_TEXT = "未知错误";
    private static final String UNKNOWN_LABEL = "unknown";

    private ProtocolCodes() {}

    // ════════════════════════════════════════════════════════════════════════════
    // 内部辅助
    // ════════════════════════════════════════════════════════════════════════════

    private static IllegalArgumentException illegalArgument(String detail) {
        return new IllegalArgumentException("[ProtocolCodes] " + detail);
    }

    /**
     * 把 native 返回的字符串常量指针（{@code const char*}）按 UTF-8 读成 Java String。
     *
     * <ul>
     *   <li>{@code p} 为 null / {@link Pointer#NULL} 或读取失败 → 返回 {@code fallback}；</li>
     *   <li>{@code p} 非空 → 返回读取到的字符串（按 {@code '\0'} 边界截断）。</li>
     * </ul>
     */
    private static String readPointerString(Pointer p, String fallback) {
        if (p == null || p == Pointer.NULL) return fallback;
        try {
            return p.getString(0, "UTF-8");
        } catch (Exception e) {
            return fallback;
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcAlStatusCodes — AL 状态码查询
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * 返回 AL 状态码（uint16）对应的错误描述。
     *
     * @param statusCode AL 状态码（取低 16 位）
     * @return 描述；失败返回 {@code "未知错误"}
     */
    public static String alStatusDescription(int statusCode) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.AL_StatusCode_GetDescription((short) (statusCode & 0xFFFF)), DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 返回 AL 状态码（uint16）的严重级别。
     *
     * @param statusCode AL 状态码
     * @return 严重级别；失败返回 0
     */
    public static int alStatusSeverity(int statusCode) {
        try { return CalnovexCore.INSTANCE.AL_StatusCode_GetSeverity((short) (statusCode & 0xFFFF)); }
        catch (Exception e) { return 0; }
    }

    /**
     * 返回 AL 状态码（uint16）的恢复提示。
     *
     * @param statusCode AL 状态码
     * @return 恢复提示；无提示 / 失败 → {@code ""}（空串）
     */
    public static String alStatusRecoveryHint(int statusCode) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.AL_StatusCode_GetRecoveryHint((short) (statusCode & 0xFFFF)), "");
        } catch (Exception e) { return ""; }
    }

    /**
     * 判定 AL 状态码是否为厂商自定义码。
     *
     * @param statusCode AL 状态码
     * @return true=厂商自定义；false=通用码或失败
     */
    public static boolean alStatusIsVendorSpecific(int statusCode) {
        try {
            return CalnovexCore.INSTANCE.AL_StatusCode_IsVendorSpecific((short) (statusCode & 0xFFFF)) != 0;
        } catch (Exception e) { return false; }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcSdoAbortCodes — SDO Abort 码查询
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * 返回 SDO Abort 码对应的错误描述。
     *
     * @param abortCode 32-bit SDO Abort 码
     * @return 描述；失败返回 {@code "未知错误"}
     */
    public static String sdoAbortDescription(long abortCode) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.SDOAbort_GetDescription((int) (abortCode & 0xFFFFFFFFL)), DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 返回 SDO Abort 码的语义分类。
     *
     * @param abortCode 32-bit SDO Abort 码
     * @return 分类值；失败返回 0
     */
    public static int sdoAbortCategory(long abortCode) {
        try { return CalnovexCore.INSTANCE.SDOAbort_GetCategory((int) (abortCode & 0xFFFFFFFFL)); }
        catch (Exception e) { return 0; }
    }

    /**
     * 判定 SDO Abort 码是否可重试。
     *
     * @param abortCode 32-bit SDO Abort 码
     * @return true=可重试；false=不可重试或失败
     */
    public static boolean sdoAbortIsRetryable(long abortCode) {
        try {
            return CalnovexCore.INSTANCE.SDOAbort_IsRetryable((int) (abortCode & 0xFFFFFFFFL)) != 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 返回 SDO Abort 码的恢复提示。
     *
     * @param abortCode 32-bit SDO Abort 码
     * @return 恢复提示；无提示 / 失败 → {@code ""}（空串）
     */
    public static String sdoAbortHint(long abortCode) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.SDOAbort_GetHint((int) (abortCode & 0xFFFFFFFFL)), "");
        } catch (Exception e) { return ""; }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcEmcyCodes — EMCY 错误码查询
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * 返回 EMCY Error Code 对应的错误描述。
     *
     * @param errorCode EMCY Error Code（uint16）
     * @return 描述；失败返回 {@code "未知错误"}
     */
    public static String emcyDescription(int errorCode) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EmcyCode_GetDescription((short) (errorCode & 0xFFFF)), DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 返回 EMCY Error Code 的分类。
     *
     * @param errorCode EMCY Error Code
     * @return 分类值；失败返回 0
     */
    public static int emcyClass(int errorCode) {
        try { return CalnovexCore.INSTANCE.EmcyCode_GetClass((short) (errorCode & 0xFFFF)); }
        catch (Exception e) { return 0; }
    }

    /**
     * 返回 EMCY 错误分类的名称。
     *
     * @param errorClass 分类标识（{@link #emcyClass} 的返回值）
     * @return 分类名；失败返回 {@code "未知错误"}
     */
    public static String emcyClassName(int errorClass) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EmcyCode_GetClassName(errorClass), DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 格式化 Error Register 为人类可读文本。
     *
     * @param errorRegister Error Register 字节
     * @return 格式化文本；失败返回 {@code ""}
     */
    public static String emcyFormatErrorRegister(int errorRegister) {
        try {
            byte[] out = new byte[256];
            CalnovexCore.INSTANCE.EmcyCode_FormatErrorRegister((byte) (errorRegister & 0xFF), out, out.length);
            int len = 0;
            while (len < out.length && out[len] != 0) len++;
            return new String(out, 0, len, StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }

    /**
     * 判定 EMCY Error Code 是否为「恢复消息」。
     *
     * @param errorCode EMCY Error Code
     * @return true=恢复消息；false=故障码或失败
     */
    public static boolean emcyIsRecovery(int errorCode) {
        try {
            return CalnovexCore.INSTANCE.EmcyCode_IsRecovery((short) (errorCode & 0xFFFF)) != 0;
        } catch (Exception e) { return false; }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcStateMachine 纯函数 — 状态转换验证 / 转换类型 / 转换路径 / 状态名称
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * 判定从状态 {@code from} 到状态 {@code to} 是否为合法转换。
     *
     * @param from 起始状态
     * @param to   目标状态
     * @return true=合法；false=非法或失败
     */
    public static boolean ecStateIsValidTransition(int from, int to) {
        try {
            return CalnovexCore.INSTANCE.EcState_IsValidTransition((short) (from & 0xFFFF), (short) (to & 0xFFFF)) != 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 获取状态转换的类型分类。
     *
     * @param from 起始状态
     * @param to   目标状态
     * @return 转换类型；失败返回 -1
     */
    public static int ecStateGetTransitionType(int from, int to) {
        try {
            return CalnovexCore.INSTANCE.EcState_GetTransitionType((short) (from & 0xFFFF), (short) (to & 0xFFFF));
        } catch (Exception e) { return -1; }
    }

    /**
     * 获取从状态 {@code from} 到状态 {@code to} 的转换路径（最多 16 项）。
     *
     * @param from 当前状态
     * @param to   目标状态
     * @return 路径状态数组；无路径 / 失败 → 零长数组
     */
    public static short[] ecStateGetTransitionPath(int from, int to) {
        try {
            short[] out = new short[16];
            int count = CalnovexCore.INSTANCE.EcState_GetTransitionPath((short) (from & 0xFFFF), (short) (to & 0xFFFF), out, out.length);
            if (count <= 0) return new short[0];
            short[] trimmed = new short[count];
            System.arraycopy(out, 0, trimmed, 0, count);
            return trimmed;
        } catch (Exception e) { return new short[0]; }
    }

    /**
     * 判定进入状态 {@code to} 是否需要 Bootstrap。
     *
     * @param to 目标状态
     * @return true=需要 Bootstrap；false=不需要或失败
     */
    public static boolean ecStateIsBootstrapRequired(int to) {
        try {
            return CalnovexCore.INSTANCE.EcState_IsBootstrapRequired((short) (to & 0xFFFF)) != 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 获取状态码的中文名称。
     *
     * @param state 状态码
     * @return 中文名称；失败返回 {@code "未知错误"}
     */
    public static String ecStateGetName(int state) {
        try { return readPointerString(CalnovexCore.INSTANCE.EcState_GetName((short) (state & 0xFFFF)), DEFAULT_ERROR_TEXT); }
        catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 获取状态码的英文名称（UI 列表 / 枚举展示用，中英文双语切换）。
     *
     * @param state 状态码
     * @return 英文名称；失败返回 {@code "unknown"}
     *
     * <p>与 {@link #ecStateGetName(int)}（中文）成对使用：调用方按界面语言选其一。</p>
     */
    public static String ecStateGetNameEn(int state) {
        try { return readPointerString(CalnovexCore.INSTANCE.EcState_GetNameEn((short) (state & 0xFFFF)), UNKNOWN_LABEL); }
        catch (Exception e) { return UNKNOWN_LABEL; }
    }

    /**
     * 判定状态码是否携带故障确认位。
     *
     * @param state 状态码
     * @return true=携带故障确认位；false=未携带或失败
     */
    public static boolean ecStateHasErrorAck(int state) {
        try {
            return CalnovexCore.INSTANCE.EcState_HasErrorAck((short) (state & 0xFFFF)) != 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 剥离状态码的故障确认位。
     *
     * @param state 状态码
     * @return 剥离后的 uint16 状态码；失败返回原状态码的低 16 位
     */
    public static int ecStateStripErrorAck(int state) {
        try {
            return CalnovexCore.INSTANCE.EcState_StripErrorAck((short) (state & 0xFFFF)) & 0xFFFF;
        } catch (Exception e) { return state & 0xFFFF; }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcPdoCodec — PDO 编解码 (单字段纯函数)
    //
    // 错误契约：
    //   * extractXxx 类参数非法抛 IllegalArgumentException，native 返回非 0 抛 PdoCodecException
    //   * insertXxx 类 native 返回 0 即成功，返回 true/false
    //   * topology / port 类返回对应值，失败返回默认值
    // ════════════════════════════════════════════════════════════════════════════

    /** EcPdoCodec 失败异常 — 携带原始错误码便于诊断 */
    public static final class PdoCodecException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int errorCode;

        public PdoCodecException(String msg, int errorCode, Throwable cause) {
            super(msg, cause);
            this.errorCode = errorCode;
        }

        public int getErrorCode() { return errorCode; }
    }

    /**
     * 按 data-type 代码查询位宽（bit）。
     *
     * @param dataTypeCode data-type code 常量值
     * @return 位宽（bit）；失败返回 0
     */
    public static int pdoDataTypeBitSize(int dataTypeCode) {
        try { return CalnovexCore.INSTANCE.EcPdoCodec_DataTypeBitSize(dataTypeCode); }
        catch (Exception e) { return 0; }
    }

    /**
     * 按 data-type 代码查询名称。
     *
     * @param dataTypeCode data-type code 常量值
     * @return 名称；失败返回 {@code "unknown"}
     */
    public static String pdoDataTypeName(int dataTypeCode) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EcPdoCodec_DataTypeName(dataTypeCode), UNKNOWN_LABEL);
        } catch (Exception e) { return UNKNOWN_LABEL; }
    }

    /**
     * 从 PDO 缓冲按位提取无符号 64-bit 整数。
     *
     * @param src       源缓冲
     * @param bitOffset 位偏移（≥0）
     * @param bitLength 位长 1..64
     * @return 提取的整数值
     * @throws IllegalArgumentException 参数越界（src null / bitOffset&lt;0 / bitLength 不在 1..64）
     * @throws PdoCodecException         调用 native 失败或 native 返回非 0
     */
    public static long pdoExtractU64(byte[] src, int bitOffset, int bitLength) {
        if (src == null)       throw illegalArgument("pdoExtractU64: src 为 null");
        if (bitOffset < 0)     throw illegalArgument("pdoExtractU64: bitOffset 为负 (" + bitOffset + ")");
        if (bitLength < 1 || bitLength > 64) throw illegalArgument("pdoExtractU64: bitLength 越界 (" + bitLength + ")");
        LongByReference out = new LongByReference(0L);
        int err;
        try {
            err = CalnovexCore.INSTANCE.EcPdoCodec_ExtractU64(src, src.length, bitOffset, bitLength, out);
        } catch (Exception e) {
            throw new PdoCodecException("pdoExtractU64 调用运行库失败", 0, e);
        }
        if (err != 0) throw new PdoCodecException("pdoExtractU64 失败 (native 错误码 "
                + err + ", bitOffset=" + bitOffset + ", bitLength=" + bitLength + ")", err, null);
        return out.getValue();
    }

    /**
     * {@link #pdoExtractU64} 的非抛异常变体。
     *
     * @param src       源缓冲
     * @param bitOffset 位偏移
     * @param bitLength 位长 1..64
     * @return 提取成功 → {@link Optional} 含值；任何失败 → {@link Optional#empty()}
     */
    public static Optional<Long> pdoTryExtractU64(byte[] src, int bitOffset, int bitLength) {
        try {
            return Optional.of(pdoExtractU64(src, bitOffset, bitLength));
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }

    /**
     * 从 PDO 缓冲按位提取有符号 64-bit 整数。
     *
     * @param src       源缓冲
     * @param bitOffset 位偏移（≥0）
     * @param bitLength 位长 1..64
     * @return 提取的有符号整数
     * @throws IllegalArgumentException 参数越界
     * @throws PdoCodecException         调用 native 失败或 native 返回非 0
     */
    public static long pdoExtractI64(byte[] src, int bitOffset, int bitLength) {
        if (src == null)       throw illegalArgument("pdoExtractI64: src 为 null");
        if (bitOffset < 0)     throw illegalArgument("pdoExtractI64: bitOffset 为负 (" + bitOffset + ")");
        if (bitLength < 1 || bitLength > 64) throw illegalArgument("pdoExtractI64: bitLength 越界 (" + bitLength + ")");
        LongByReference out = new LongByReference(0L);
        int err;
        try {
            err = CalnovexCore.INSTANCE.EcPdoCodec_ExtractI64(src, src.length, bitOffset, bitLength, out);
        } catch (Exception e) {
            throw new PdoCodecException("pdoExtractI64 调用运行库失败", 0, e);
        }
        if (err != 0) throw new PdoCodecException("pdoExtractI64 失败 (native 错误码 "
                + err + ", bitOffset=" + bitOffset + ", bitLength=" + bitLength + ")", err, null);
        return out.getValue();
    }

    /**
     * {@link #pdoExtractI64} 的非抛异常变体。
     *
     * @param src       源缓冲
     * @param bitOffset 位偏移
     * @param bitLength 位长 1..64
     * @return 提取成功 → {@link Optional} 含值；任何失败 → {@link Optional#empty()}
     */
    public static Optional<Long> pdoTryExtractI64(byte[] src, int bitOffset, int bitLength) {
        try {
            return Optional.of(pdoExtractI64(src, bitOffset, bitLength));
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }

    /**
     * 把无符号 64-bit 整数按位写入 PDO 缓冲。
     *
     * @param dst       目标缓冲（被修改）
     * @param bitOffset 位偏移
     * @param bitLength 位长
     * @param value     写入值
     * @return true=成功；false=dst 为 null 或 native 失败（不抛异常）
     */
    public static boolean pdoInsertU64(byte[] dst, int bitOffset, int bitLength, long value) {
        if (dst == null) return false;
        try {
            int err = CalnovexCore.INSTANCE.EcPdoCodec_InsertU64(dst, dst.length, bitOffset, bitLength, value);
            return err == 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 把有符号 64-bit 整数按位写入 PDO 缓冲。
     *
     * @param dst       目标缓冲
     * @param bitOffset 位偏移
     * @param bitLength 位长
     * @param value     写入值
     * @return true=成功；false=dst 为 null 或 native 失败
     */
    public static boolean pdoInsertI64(byte[] dst, int bitOffset, int bitLength, long value) {
        if (dst == null) return false;
        try {
            int err = CalnovexCore.INSTANCE.EcPdoCodec_InsertI64(dst, dst.length, bitOffset, bitLength, value);
            return err == 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 从 PDO 缓冲按位提取 32-bit IEEE 754 浮点数。
     *
     * @param src       源缓冲
     * @param bitOffset 位偏移（≥0）
     * @return 浮点值
     * @throws IllegalArgumentException src 为 null 或 bitOffset&lt;0
     * @throws PdoCodecException         调用 native 失败或 native 返回非 0
     */
    public static float pdoExtractReal32(byte[] src, int bitOffset) {
        if (src == null)   throw illegalArgument("pdoExtractReal32: src 为 null");
        if (bitOffset < 0) throw illegalArgument("pdoExtractReal32: bitOffset 为负 (" + bitOffset + ")");
        FloatByReference out = new FloatByReference(0.0f);
        int err;
        try {
            err = CalnovexCore.INSTANCE.EcPdoCodec_ExtractReal32(src, src.length, bitOffset, out);
        } catch (Exception e) {
            throw new PdoCodecException("pdoExtractReal32 调用运行库失败", 0, e);
        }
        if (err != 0) throw new PdoCodecException("pdoExtractReal32 失败 (native 错误码 "
                + err + ", bitOffset=" + bitOffset + ")", err, null);
        return out.getValue();
    }

    /**
     * {@link #pdoExtractReal32} 的非抛异常变体。
     *
     * @param src       源缓冲
     * @param bitOffset 位偏移
     * @return 提取成功 → {@link Optional} 含值；任何失败 → {@link Optional#empty()}
     */
    public static Optional<Float> pdoTryExtractReal32(byte[] src, int bitOffset) {
        try {
            return Optional.of(pdoExtractReal32(src, bitOffset));
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }

    /**
     * 从 PDO 缓冲按位提取 64-bit IEEE 754 浮点数。
     *
     * @param src       源缓冲
     * @param bitOffset 位偏移（≥0）
     * @return 浮点值
     * @throws IllegalArgumentException src 为 null 或 bitOffset&lt;0
     * @throws PdoCodecException         调用 native 失败或 native 返回非 0
     */
    public static double pdoExtractReal64(byte[] src, int bitOffset) {
        if (src == null)   throw illegalArgument("pdoExtractReal64: src 为 null");
        if (bitOffset < 0) throw illegalArgument("pdoExtractReal64: bitOffset 为负 (" + bitOffset + ")");
        DoubleByReference out = new DoubleByReference(0.0);
        int err;
        try {
            err = CalnovexCore.INSTANCE.EcPdoCodec_ExtractReal64(src, src.length, bitOffset, out);
        } catch (Exception e) {
            throw new PdoCodecException("pdoExtractReal64 调用运行库失败", 0, e);
        }
        if (err != 0) throw new PdoCodecException("pdoExtractReal64 失败 (native 错误码 "
                + err + ", bitOffset=" + bitOffset + ")", err, null);
        return out.getValue();
    }

    /**
     * {@link #pdoExtractReal64} 的非抛异常变体。
     *
     * @param src       源缓冲
     * @param bitOffset 位偏移
     * @return 提取成功 → {@link Optional} 含值；任何失败 → {@link Optional#empty()}
     */
    public static Optional<Double> pdoTryExtractReal64(byte[] src, int bitOffset) {
        try {
            return Optional.of(pdoExtractReal64(src, bitOffset));
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }

    /**
     * 把 32-bit IEEE 754 浮点数按位写入 PDO 缓冲。
     *
     * @param dst       目标缓冲
     * @param bitOffset 位偏移
     * @param value     写入值
     * @return true=成功；false=dst 为 null 或 native 失败
     */
    public static boolean pdoInsertReal32(byte[] dst, int bitOffset, float value) {
        if (dst == null) return false;
        try {
            int err = CalnovexCore.INSTANCE.EcPdoCodec_InsertReal32(dst, dst.length, bitOffset, value);
            return err == 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 把 64-bit IEEE 754 浮点数按位写入 PDO 缓冲。
     *
     * @param dst       目标缓冲
     * @param bitOffset 位偏移
     * @param value     写入值
     * @return true=成功；false=dst 为 null 或 native 失败
     */
    public static boolean pdoInsertReal64(byte[] dst, int bitOffset, double value) {
        if (dst == null) return false;
        try {
            int err = CalnovexCore.INSTANCE.EcPdoCodec_InsertReal64(dst, dst.length, bitOffset, value);
            return err == 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 统计端口状态字节中的活动端口数。
     *
     * @param portState8 端口状态字节
     * @return 活动端口数；失败返回 0
     */
    public static int pdoCountActivePorts(int portState8) {
        try { return CalnovexCore.INSTANCE.EcPdoCodec_CountActivePorts((byte) (portState8 & 0xFF)); }
        catch (Exception e) { return 0; }
    }

    /**
     * 按端口状态字节分类拓扑。
     *
     * @param portState8 端口状态字节
     * @return 拓扑代码；失败返回 -1
     */
    public static int pdoGetTopology(int portState8) {
        try { return CalnovexCore.INSTANCE.EcPdoCodec_GetTopology((byte) (portState8 & 0xFF)); }
        catch (Exception e) { return -1; }
    }

    /**
     * 返回拓扑代码对应的中文名称。
     *
     * @param topology {@link #pdoGetTopology} 返回的拓扑代码
     * @return 中文名称；失败返回 {@code "未知错误"}
     */
    public static String pdoGetTopologyName(int topology) {
        try { return readPointerString(CalnovexCore.INSTANCE.EcPdoCodec_GetTopologyName(topology), DEFAULT_ERROR_TEXT); }
        catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 返回拓扑代码对应的英文名称（UI 列表 / 枚举展示用，中英文双语切换）。
     *
     * @param topology {@link #pdoGetTopology} 返回的拓扑代码
     * @return 英文名称；失败返回 {@code "unknown"}
     *
     * <p>与 {@link #pdoGetTopologyName(int)}（中文）成对使用：调用方按界面语言选其一。</p>
     */
    public static String pdoGetTopologyNameEn(int topology) {
        try { return readPointerString(CalnovexCore.INSTANCE.EcPdoCodec_GetTopologyNameEn(topology), UNKNOWN_LABEL); }
        catch (Exception e) { return UNKNOWN_LABEL; }
    }

    /**
     * 判定指定端口在端口状态字节中是否活动。
     *
     * @param portState8 端口状态字节
     * @param port       端口号
     * @return true=活动；false=非活动或失败
     */
    public static boolean pdoIsPortActive(int portState8, int port) {
        try { return CalnovexCore.INSTANCE.EcPdoCodec_IsPortActive((byte) (portState8 & 0xFF), port) != 0; }
        catch (Exception e) { return false; }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcCiA402Modes — CiA 402 运动模式 / 回零
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * CiA 402 运动模式：把模式索引转换为支持模式 bitmask 中对应的 bit 位。
     *
     * @param modeIndex 模式索引
     * @return 对应 bit 位；失败返回 -1
     */
    public static int cia402ModeToSupportedBit(int modeIndex) {
        try { return CalnovexCore.INSTANCE.CiA402Modes_ModeToSupportedBit((byte) modeIndex); }
        catch (Exception e) { return -1; }
    }

    /**
     * CiA 402 运动模式：判定支持模式 bitmask 中是否包含指定模式索引。
     *
     * @param bitmask6502 支持模式 bitmask
     * @param modeIndex   模式索引
     * @return true=支持；false=不支持或失败
     */
    public static boolean cia402IsModeSupportedInMask(long bitmask6502, int modeIndex) {
        try { return CalnovexCore.INSTANCE.CiA402Modes_IsModeSupportedInMask((int) (bitmask6502 & 0xFFFFFFFFL), (byte) modeIndex) != 0; }
        catch (Exception e) { return false; }
    }

    /**
     * CiA 402 运动模式：展开支持模式 bitmask 为模式索引列表（最多 32 项）。
     *
     * @param bitmask6502 支持模式 bitmask
     * @return 模式索引数组；无结果 / 失败 → 零长数组
     */
    public static byte[] cia402ExpandSupportedMask(long bitmask6502) {
        try {
            byte[] out = new byte[32];
            int count = CalnovexCore.INSTANCE.CiA402Modes_ExpandSupportedMask((int) (bitmask6502 & 0xFFFFFFFFL), out, out.length);
            if (count <= 0) return new byte[0];
            byte[] trimmed = new byte[count];
            System.arraycopy(out, 0, trimmed, 0, count);
            return trimmed;
        } catch (Exception e) { return new byte[0]; }
    }

    /**
     * CiA 402 运动模式：返回模式索引对应的中文名称。
     *
     * @param modeIndex 模式索引
     * @return 中文名称；失败返回 {@code "未知错误"}
     */
    public static String cia402GetModeName(int modeIndex) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.CiA402Modes_GetModeName((byte) modeIndex), DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * CiA 402 运动模式：返回模式索引对应的英文名称（UI 列表 / 枚举展示用，中英文双语切换）。
     *
     * @param modeIndex 模式索引
     * @return 英文名称；失败返回 {@code "unknown"}
     *
     * <p>与 {@link #cia402GetModeName(int)}（中文）成对使用：调用方按界面语言选其一。</p>
     */
    public static String cia402GetModeNameEn(int modeIndex) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.CiA402Modes_GetModeNameEn((byte) modeIndex), UNKNOWN_LABEL);
        } catch (Exception e) { return UNKNOWN_LABEL; }
    }

    /**
     * CiA 402 运动模式：返回模式索引的用途描述。
     *
     * @param modeIndex 模式索引
     * @return 用途描述；失败返回 {@code ""}（空串）
     */
    public static String cia402GetModeDescription(int modeIndex) {
        try { return readPointerString(CalnovexCore.INSTANCE.CiA402Modes_GetModeDescription((byte) modeIndex), ""); }
        catch (Exception e) { return ""; }
    }

    /**
     * CiA 402 运动模式：判定操作模式是否为「周期同步」模式。
     *
     * @param modeIndex 模式索引
     * @return true=周期同步；false=非周期同步或失败
     */
    public static boolean cia402IsCyclicSyncMode(int modeIndex) {
        try { return CalnovexCore.INSTANCE.CiA402Modes_IsCyclicSyncMode((byte) modeIndex) != 0; }
        catch (Exception e) { return false; }
    }

    /**
     * CiA 402 运动模式：判定该模式是否需要 DC。
     *
     * @param modeIndex 模式索引
     * @return true=需要 DC；false=不需要或失败
     */
    public static boolean cia402RequiresDC(int modeIndex) {
        try { return CalnovexCore.INSTANCE.CiA402Modes_RequiresDC((byte) modeIndex) != 0; }
        catch (Exception e) { return false; }
    }

    /**
     * CiA 402 运动模式：判定回零方法是否为 CiA 402 标准方法。
     *
     * @param method 回零方法代码
     * @return true=标准方法；false=非标准或失败
     */
    public static boolean cia402IsStandardHomingMethod(int method) {
        try { return CalnovexCore.INSTANCE.CiA402Modes_IsStandardHomingMethod((byte) method) != 0; }
        catch (Exception e) { return false; }
    }

    /**
     * CiA 402 运动模式：返回回零方法对应的中文名称。
     *
     * @param method 回零方法代码
     * @return 中文名称；失败返回 {@code "未知错误"}
     */
    public static String cia402GetHomingMethodName(int method) {
        try { return readPointerString(CalnovexCore.INSTANCE.CiA402Modes_GetHomingMethodName((byte) method), DEFAULT_ERROR_TEXT); }
        catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * CiA 402 运动模式：返回回零触发源。
     *
     * @param method 回零方法代码
     * @return 触发源代码；失败返回 -1
     */
    public static int cia402GetHomingTrigger(int method) {
        try { return CalnovexCore.INSTANCE.CiA402Modes_GetHomingTrigger((byte) method); }
        catch (Exception e) { return -1; }
    }

    /**
     * CiA 402 运动模式：返回回零搜索方向。
     *
     * @param method 回零方法代码
     * @return 方向代码；失败返回 0
     */
    public static int cia402GetHomingDirection(int method) {
        try { return CalnovexCore.INSTANCE.CiA402Modes_GetHomingDirection((byte) method); }
        catch (Exception e) { return 0; }
    }

    /**
     * CiA 402 运动模式：列出所有 CiA 402 标准回零方法代码（最多 64 项）。
     *
     * @return 标准方法代码数组；失败返回零长数组
     */
    public static byte[] cia402ListStandardHomingMethods() {
        try {
            byte[] out = new byte[64];
            int count = CalnovexCore.INSTANCE.CiA402Modes_ListStandardHomingMethods(out, out.length);
            if (count <= 0) return new byte[0];
            byte[] trimmed = new byte[count];
            System.arraycopy(out, 0, trimmed, 0, count);
            return trimmed;
        } catch (Exception e) { return new byte[0]; }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcMailbox — Mailbox 协议名称 / 错误描述 / 计数器推进
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * 返回 Mailbox 协议类型对应的中文名称。
     *
     * @param type Mailbox 协议类型
     * @return 中文名称；失败返回 {@code "未知错误"}
     */
    public static String mailboxTypeName(int type) {
        try { return readPointerString(CalnovexCore.INSTANCE.EcMailbox_GetTypeName((short) (type & 0xFFFF)), DEFAULT_ERROR_TEXT); }
        catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 返回 Mailbox 协议类型对应的英文名称（UI 列表 / 枚举展示用，中英文双语切换）。
     *
     * @param type Mailbox 协议类型
     * @return 英文名称；失败返回 {@code "unknown"}
     *
     * <p>与 {@link #mailboxTypeName(int)}（中文）成对使用：调用方按界面语言选其一。</p>
     */
    public static String mailboxTypeNameEn(int type) {
        try { return readPointerString(CalnovexCore.INSTANCE.EcMailbox_GetTypeNameEn((short) (type & 0xFFFF)), UNKNOWN_LABEL); }
        catch (Exception e) { return UNKNOWN_LABEL; }
    }

    /**
     * 返回 Mailbox 错误码对应的错误描述。
     *
     * @param errorCode Mailbox 错误码（uint16）
     * @return 错误描述；失败返回 {@code "未知错误"}
     */
    public static String mailboxErrorDescription(int errorCode) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EcMailbox_GetErrorDescription((short) (errorCode & 0xFFFF)), DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 推进 Mailbox 计数器。
     *
     * @param counter 当前计数器值
     * @return 下一个计数器值（0..255）；失败返回 1
     */
    public static int mailboxNextCounter(int counter) {
        try { return CalnovexCore.INSTANCE.EcMailbox_NextCounter((byte) (counter & 0xFF)) & 0xFF; }
        catch (Exception e) { return 1; }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcSoE — Servo over EtherCAT 错误描述
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * 返回 SoE Error Code 对应的错误描述。
     *
     * @param errorCode SoE Error Code（uint16）
     * @return 描述；失败返回 {@code "未知错误"}
     */
    public static String soeErrorDescription(int errorCode) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EcSoE_GetErrorDescription((short) (errorCode & 0xFFFF)), DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // 结果码文案
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * 结果码 → 人类可读描述。
     *
     * <p>供调用方将 int 结果码翻译成「失败点在哪一层」。</p>
     *
     * <p>未识别代码走默认分支回报「未识别结果码 + 原始 int」，不返回空串。</p>
     *
     * @param resultCode 结果码
     * @return 人类可读描述
     */
    public static String resultDescription(int resultCode) {
        switch (resultCode) {
            case 0:   return "成功";
            case -1:  return "主站索引无效";
            case -2:  return "从站索引无效";
            case -3:  return "启动参数队列已满";
            case -4:  return "调用参数或配置内容非法（既不是可解析的 DENI XML，也不是合法 JSON）";
            case -5:  return "SDO 写入失败";
            case -6:  return "主站未初始化/状态未就绪";
            case -7:  return "数据超过最大长度";
            case -20: return "重入门拒绝, 另一轮重建在进行中";
            case -21: return "重扫 0 站可达 (R0: 不归因链路断)";
            case -22: return "重配阶段 SDO 写入被从站 abort";
            case -23: return "有站在场未到 OP (带首个 AL)";
            case -24: return "状态转换超时";
            case -25: return "资源耗尽 (超 MAXSLAVE / 无空闲组 / 闸门拒绝 / 缓冲容量超限)";
            case -26: return "历史屏蔽码 (旧版内核)";
            case -30: return "启动参数快照容量不足（required/代次元数据有效，正文未复制）";
            case -31: return "启动参数队列已变更，原子替换未执行";
            case -32: return "主站上下文已重建，原子替换未执行";
            case -40: return "DENI XML 本身解析失败（文件不是合法 XML）";
            case -41: return "DENI 确定性契约解析/交叉验证失败（元素缺失、字段非法或 InitCmd 与 PDO 声明冲突）";
            case -42: return "未能解析/绑定 DENI 声明的网卡";
            case -43: return "线上从站数不足 DENI 声明（或契约从站位置超出实测数量）";
            case -44: return "从站身份不匹配（Vendor/Product 与 DENI 不一致，或身份重读后仍未就绪）";
            case -45: return "邮箱 SM0/SM1 写入 ESC 失败（packed 与逐站回退均未确认）";
            case -46: return "DC 反激活未确认（0x0980=0 写入/回读 3 次均失败）";
            case -47: return "看门狗声明非法或看门狗寄存器写入失败";
            case -48: return "DC 启用应用失败（从站无 DC 能力或应用后回读不符）";
            case -49: return "启动参数队列重建/注入失败";
            case -50: return "从站分组应用失败";
            case -51: return "JSON 配置结构校验失败（存在未知键 / 键名拼错 / 类型或取值不符 / 必需键缺失） —— 按文档核对配置键名与取值; native 日志已点名「路径 + 键名 + 该层合法键表」";
            case -52: return "SetNetwork 打开网卡失败（返回 (uint16)-1，未产生从站数结论）：按网卡绑定 / 驱动加载 / 独占占用 / 链路排查，不是从站数不足 —— 同拍「Network open failed」日志与线路状态能定位卡在哪一层";
            default:  return "未识别的结果码（请按原始码回报）: " + resultCode;
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcSii — SII EEPROM 解析
    //         纯函数 API（无 handle，调用方自管 SII 字节缓冲）。
    // ════════════════════════════════════════════════════════════════════════════

    /** {@link #siiFindCategory} 返回结构 */
    public static final class SiiCategory {
        public final int byteOffset;
        public final int sizeBytes;
        public SiiCategory(int byteOffset, int sizeBytes) {
            this.byteOffset = byteOffset;
            this.sizeBytes  = sizeBytes;
        }
    }

    /**
     * 在 SII 字节缓冲中查找指定 category type，返回 byte 偏移 + 大小。
     *
     * @param sii          SII 字节缓冲
     * @param categoryType category type 代码
     * @return native 返回的偏移与大小；sii 为 null 或失败 → (-1, 0)
     */
    public static SiiCategory siiFindCategory(byte[] sii, int categoryType) {
        if (sii == null) return new SiiCategory(-1, 0);
        try {
            IntByReference sizeOut = new IntByReference(0);
            int off = CalnovexCore.INSTANCE.EcSii_FindCategory(sii, sii.length,
                    (short) (categoryType & 0xFFFF), sizeOut);
            return new SiiCategory(off, sizeOut.getValue());
        } catch (Exception e) { return new SiiCategory(-1, 0); }
    }

    /**
     * 枚举 SII 字节缓冲中所有 category type（最多 64 项）。
     *
     * @param sii SII 字节缓冲
     * @return category type 列表；无结果 / 失败返回长度 0 的数组
     */
    public static short[] siiEnumerateCategories(byte[] sii) {
        if (sii == null) return new short[0];
        try {
            short[] out = new short[64];
            int n = CalnovexCore.INSTANCE.EcSii_EnumerateCategories(sii, sii.length, out, out.length);
            if (n <= 0) return new short[0];
            short[] trimmed = new short[n];
            System.arraycopy(out, 0, trimmed, 0, n);
            return trimmed;
        } catch (Exception e) { return new short[0]; }
    }

    /**
     * 按索引读取 SII STRINGS 区字符串。
     *
     * @param sii       SII 字节缓冲
     * @param lineIndex 字符串索引
     * @return 字符串（最多 256 字节，按 UTF-8 解码）；native 返回长度 ≤0 或失败返回空字符串 ""
     */
    public static String siiGetStringByIndex(byte[] sii, int lineIndex) {
        if (sii == null) return "";
        try {
            byte[] out = new byte[256];
            int n = CalnovexCore.INSTANCE.EcSii_GetStringByIndex(sii, sii.length,
                    lineIndex, out, out.length);
            if (n <= 0) return "";
            int len = Math.min(n, out.length);
            return new String(out, 0, len, StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }

    /**
     * SII STRINGS 区字符串个数。
     *
     * @param sii SII 字节缓冲
     * @return 字符串个数；sii 为 null 或失败返回 0
     */
    public static int siiGetStringCount(byte[] sii) {
        if (sii == null) return 0;
        try { return CalnovexCore.INSTANCE.EcSii_GetStringCount(sii, sii.length); }
        catch (Exception e) { return 0; }
    }

    /**
     * SII Vendor ID。
     *
     * @param sii SII 字节缓冲
     * @return Vendor ID（uint32 按 long 返回）；失败返回 0
     */
    public static long siiGetVendorId(byte[] sii) {
        if (sii == null) return 0L;
        try { return CalnovexCore.INSTANCE.EcSii_GetVendorId(sii, sii.length) & 0xFFFFFFFFL; }
        catch (Exception e) { return 0L; }
    }

    /**
     * SII Product Code（设备型号标识）。
     *
     * @param sii SII 字节缓冲
     * @return Product Code（uint32 按 long 返回）；失败返回 0
     */
    public static long siiGetProductCode(byte[] sii) {
        if (sii == null) return 0L;
        try { return CalnovexCore.INSTANCE.EcSii_GetProductCode(sii, sii.length) & 0xFFFFFFFFL; }
        catch (Exception e) { return 0L; }
    }

    /**
     * SII Revision。
     *
     * @param sii SII 字节缓冲
     * @return Revision（uint32 按 long 返回）；失败返回 0
     */
    public static long siiGetRevision(byte[] sii) {
        if (sii == null) return 0L;
        try { return CalnovexCore.INSTANCE.EcSii_GetRevision(sii, sii.length) & 0xFFFFFFFFL; }
        catch (Exception e) { return 0L; }
    }

    /**
     * SII Serial Number。
     *
     * @param sii SII 字节缓冲
     * @return Serial Number（uint32 按 long 返回）；失败返回 0
     */
    public static long siiGetSerialNumber(byte[] sii) {
        if (sii == null) return 0L;
        try { return CalnovexCore.INSTANCE.EcSii_GetSerialNumber(sii, sii.length) & 0xFFFFFFFFL; }
        catch (Exception e) { return 0L; }
    }

    /**
     * SII Configured Alias（EEPROM 中预置的别名）。
     *
     * @param sii SII 字节缓冲
     * @return Configured Alias（uint16）；失败返回 0
     */
    public static int siiGetConfiguredAlias(byte[] sii) {
        if (sii == null) return 0;
        try { return CalnovexCore.INSTANCE.EcSii_GetConfiguredAlias(sii, sii.length) & 0xFFFF; }
        catch (Exception e) { return 0; }
    }

    // ── 协议特性字节便利查询（参数取低 8 位）────────────────

    /** 是否支持 CoE */
    public static boolean siiCoeEnabled(int coeDetails) {
        try { return CalnovexCore.INSTANCE.EcSii_CoeEnabled((byte) (coeDetails & 0xFF)) != 0; }
        catch (Exception e) { return false; }
    }
    /** 是否支持 EoE */
    public static boolean siiEoeEnabled(int eoeDetails) {
        try { return CalnovexCore.INSTANCE.EcSii_EoeEnabled((byte) (eoeDetails & 0xFF)) != 0; }
        catch (Exception e) { return false; }
    }
    /** 是否支持 CoE SDO Info */
    public static boolean siiCoeSdoInfo(int coeDetails) {
        try { return CalnovexCore.INSTANCE.EcSii_CoeSdoInfo((byte) (coeDetails & 0xFF)) != 0; }
        catch (Exception e) { return false; }
    }
    /** 是否支持 FoE */
    public static boolean siiFoeEnabled(int foeDetails) {
        try { return CalnovexCore.INSTANCE.EcSii_FoeEnabled((byte) (foeDetails & 0xFF)) != 0; }
        catch (Exception e) { return false; }
    }
    /** 是否支持 CoE PDO Assign */
    public static boolean siiCoePdoAssign(int coeDetails) {
        try { return CalnovexCore.INSTANCE.EcSii_CoePdoAssign((byte) (coeDetails & 0xFF)) != 0; }
        catch (Exception e) { return false; }
    }
    /** 是否支持 CoE PDO Configuration */
    public static boolean siiCoePdoConfig(int coeDetails) {
        try { return CalnovexCore.INSTANCE.EcSii_CoePdoConfig((byte) (coeDetails & 0xFF)) != 0; }
        catch (Exception e) { return false; }
    }
    /** 是否支持 CoE upload at startup */
    public static boolean siiCoeUploadAtStartup(int coeDetails) {
        try { return CalnovexCore.INSTANCE.EcSii_CoeUploadAtStartup((byte) (coeDetails & 0xFF)) != 0; }
        catch (Exception e) { return false; }
    }
    /** 是否支持 CoE SDO Complete Access */
    public static boolean siiCoeCompleteAccess(int coeDetails) {
        try { return CalnovexCore.INSTANCE.EcSii_CoeCompleteAccess((byte) (coeDetails & 0xFF)) != 0; }
        catch (Exception e) { return false; }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcCouplerId — 耦合器 / IO Block 识别
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * 一体耦合器/IO Block 自动识别：按 Vendor+Product Code 返回设备类型分类。
     *
     * @param vendorId    SII Vendor ID（uint32）
     * @param productCode SII Product Code（uint32）
     * @return 设备类型代码；失败返回 0
     */
    public static int couplerDetectDeviceType(long vendorId, long productCode) {
        try {
            return CalnovexCore.INSTANCE.EcCouplerId_DetectDeviceType(
                    (int) (vendorId & 0xFFFFFFFFL), (int) (productCode & 0xFFFFFFFFL));
        } catch (Exception e) { return 0; }
    }

    /**
     * 一体耦合器/IO Block 自动识别：判定是否耦合器设备。
     *
     * @param vendorId    SII Vendor ID
     * @param productCode SII Product Code
     * @return true=耦合器；false=非耦合器或失败
     */
    public static boolean couplerIsCoupler(long vendorId, long productCode) {
        try {
            return CalnovexCore.INSTANCE.EcCouplerId_IsCoupler(
                    (int) (vendorId & 0xFFFFFFFFL), (int) (productCode & 0xFFFFFFFFL)) != 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 一体耦合器/IO Block 自动识别：判定是否 IO Block 设备。
     *
     * @param vendorId    SII Vendor ID
     * @param productCode SII Product Code
     * @return true=IO Block；false=非 IO Block 或失败
     */
    public static boolean couplerIsTerminal(long vendorId, long productCode) {
        try {
            return CalnovexCore.INSTANCE.EcCouplerId_IsTerminal(
                    (int) (vendorId & 0xFFFFFFFFL), (int) (productCode & 0xFFFFFFFFL)) != 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 一体耦合器/IO Block 自动识别：按 Vendor ID 返回品牌中文名称。
     *
     * @param vendorId SII Vendor ID（uint32）
     * @return 品牌中文名；失败返回 {@code "未知错误"}
     */
    public static String couplerVendorName(long vendorId) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EcCouplerId_GetVendorName(
                    (int) (vendorId & 0xFFFFFFFFL)), DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 一体耦合器/IO Block 自动识别：按 Vendor ID 返回品牌英文名称（UI 列表 / 枚举展示用，中英文双语切换）。
     *
     * @param vendorId SII Vendor ID（uint32）
     * @return 品牌英文名；失败返回 {@code "unknown"}
     *
     * <p>与 {@link #couplerVendorName(long)}（中文）成对使用：调用方按界面语言选其一。</p>
     */
    public static String couplerVendorNameEn(long vendorId) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EcCouplerId_GetVendorNameEn(
                    (int) (vendorId & 0xFFFFFFFFL)), UNKNOWN_LABEL);
        } catch (Exception e) { return UNKNOWN_LABEL; }
    }

    /**
     * 一体耦合器/IO Block 自动识别：按设备类型分类返回中文名称。
     *
     * @param deviceType {@link #couplerDetectDeviceType} 返回值
     * @return 设备类型中文名；失败返回 {@code "未知错误"}
     */
    public static String couplerDeviceTypeName(int deviceType) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EcCouplerId_GetDeviceTypeName(deviceType), DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // EcDiagStrings — 拓扑 / 模式 / 断点文案
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * 拓扑识别：把端口状态字节转换为拓扑中文描述。
     *
     * @param portState8 端口状态字节
     * @return 中文描述；失败返回 {@code "未知错误"}
     */
    public static String diagTopologyDescription(int portState8) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EcDiagStrings_TopologyDescription(
                    (byte) (portState8 & 0xFF)), DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * DC 触发模式：把时序模式代码转换为可读字符串。
     *
     * @param timingMode 时序模式代码
     * @return 中文描述；失败返回 {@code "未知错误"}
     */
    public static String diagTimingMode(long timingMode) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EcDiagStrings_TimingMode((int) (timingMode & 0xFFFFFFFFL)),
                    DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 断点机制 —— 断点类型 → 中文描述（给 UI 列表 / 日志使用）。
     *
     * @param type 断点类型
     * @return 中文描述；失败返回 {@code "未知错误"}
     */
    public static String diagBreakpointType(int type) {
        try {
            return readPointerString(CalnovexCore.INSTANCE.EcDiagStrings_BreakpointType((byte) (type & 0xFF)),
                    DEFAULT_ERROR_TEXT);
        } catch (Exception e) { return DEFAULT_ERROR_TEXT; }
    }

    /**
     * 断点机制 —— 把断点（索引、类型、标志）三元组渲染为可读文本。
     *
     * @param index 断点槽位索引（取低 16 位）
     * @param type  断点类型
     * @param flags 断点标志位掩码
     * @return 渲染文本；失败返回 {@code ""}
     */
    public static String diagFormatBreakpoint(int index, int type, int flags) {
        try {
            byte[] out = new byte[256];
            CalnovexCore.INSTANCE.EcDiagStrings_FormatBreakpoint(
                    (short) (index & 0xFFFF), (byte) (type & 0xFF), (byte) (flags & 0xFF),
                    out, out.length);
            int len = 0;
            while (len < out.length && out[len] != 0) len++;
            return new String(out, 0, len, StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }
}
