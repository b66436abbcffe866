/*
 * Reads and writes a slave's CiA-401 digital and analog I/O objects by SDO through the slave's CoE
 * channel, which coe() obtains from the Slave on every call. Most reads come in pairs: an OrNull
 * method returns null when the SDO reply has no usable data, and a plain method turns that null
 * into 0, false or HOLD. Writes of DO bits, DO groups and AO values throw IllegalStateException on
 * failure, limit and interrupt writes return the ok flag, and polarity, filter and error-mode
 * writes ignore the result. The only mutable state is virtualDiFallback, which moves virtual DI
 * writes from SDO to the RxPDO image after the first refused SDO write. The four accessor fields
 * forward to the owner's methods.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.utils.ValueCodec;

/**
 * 封装 CiA-401 通用 I/O 对象词典 (0x6000-0x67FF) 的读写访问。
 * 提供数字量和模拟量输入输出的便捷访问方法。
 */
public class CiA401 {
    /**
     * Used for the CoE channel, the PDO image and MasterIndex in the virtual DI fallback, and
     * SlaveNum in exception and log text.
     */
    private final Slave slave;
    /**
     * Starts false; writeVirtualDI sets it after the first failed SDO write, and no shown code
     * clears it, so from then on every virtual DI write on this instance goes straight to the PDO
     * path.
     */
    private boolean virtualDiFallback;

    /**
     * Digital inputs packed eight per byte: input n lives in subindex n / 8 + 1, bit n % 8.
     */
    public static final short OD_DI = 0x6000;
    /** 虚拟 DI：0x2120。SDO 写失败时自动回退为经 RxPDO 写入 */
    public static final short OD_VIRTUAL_DI = 0x2120;
    public static final short OD_DI_POLARITY = 0x6002;
    public static final short OD_DI_FILTER = 0x6003;
    public static final short OD_DI_INTERRUPT = 0x6005;
    public static final short OD_DI_INTERRUPT_EDGE = 0x6006;
    /**
     * Digital outputs use the same eight-per-byte layout as OD_DI, which both readDOOrNull and
     * writeDO depend on.
     */
    public static final short OD_DO = 0x6200;
    public static final short OD_DO_POLARITY = 0x6202;
    public static final short OD_DO_ERROR_MODE = 0x6206;
    public static final short OD_DO_ERROR_VALUE = 0x6207;
    public static final short OD_AI = 0x6400;
    public static final short OD_AI_GLOBAL_INTERRUPT = 0x6423;
    public static final short OD_AI_UPPER_LIMIT = 0x6424;
    public static final short OD_AI_LOWER_LIMIT = 0x6425;
    public static final short OD_AO = 0x6411;
    public static final short OD_AO_ERROR_MODE = 0x6443;
    public static final short OD_AO_ERROR_VALUE = 0x6444;
    
    /** DI 16位读取索引 (0x6001) */
    public static final short OD_DI_16BIT = 0x6001;
    /** DI 32位读取索引 (0x6020) */
    public static final short OD_DI_32BIT = 0x6020;
    /** DO 16位读写索引 (0x6201) */
    public static final short OD_DO_16BIT = 0x6201;
    /** DO 32位读写索引 (0x6220) */
    public static final short OD_DO_32BIT = 0x6220;
    /** AO 32位读写索引 (0x6412) */
    public static final short OD_AO_32BIT = 0x6412;
    /** AI 32位读取索引 (0x6402) */
    public static final short OD_AI_32BIT = 0x6402;
    /** AI SI单位配置索引 (0x6420) */
    public static final short OD_AI_SI_UNIT = 0x6420;
    /** AO SI单位配置索引 (0x6430) */
    public static final short OD_AO_SI_UNIT = 0x6430;
    
    /**
     * Created once in the constructor and bound to this instance, so DI.get(n) does the same SDO
     * read as readDI(n).
     */
    public final DIAccessor DI;
    public final DOAccessor DO;
    public final AIAccessor AI;
    public final AOAccessor AO;

    /**
     * 错误模式枚举 (0x6206)。
     */
    public enum ErrorMode {
        /**
         * The byte written to 0x6206 or 0x6443; getDOErrorModeOrNull reads any byte other than 1
         * back as HOLD.
         */
        HOLD((byte) 0),
        SAFE_VALUE((byte) 1);
        
        private final byte value;
        
        ErrorMode(byte value) {
            this.value = value;
        }
        
        public byte value() {
            return value;
        }
    }

    /**
     * Rejects a null slave up front because every method dereferences it through coe() or
     * SlaveNum.
     */
    public CiA401(Slave slave) {
        if (slave == null) {
            throw new IllegalArgumentException("slave 不能为 null");
        }
        this.slave = slave;
        this.DI = new DIAccessor(this);
        this.DO = new DOAccessor(this);
        this.AI = new AIAccessor(this);
        this.AO = new AOAccessor(this);
    }

    private CoE coe() {
        return slave.coe();
    }

    // ==================== DI (数字输入) ====================

    /**
     * 读取指定 DI 位的值（便捷包装，失败返回 false）。
     */
    public boolean readDI(int bitIndex) {
        Boolean value = readDIOrNull(bitIndex);
        return value != null && value;
    }

    /**
     * 读取指定 DI 位的值（失败返回 null）。
     */
    public Boolean readDIOrNull(int bitIndex) {
        // Example: bitIndex 13 gives subindex 13 / 8 + 1 = 2 and bit 13 % 8 = 5, so the result is
        // bit 5 of the byte read from 0x6000:02.
        byte subIndex = (byte) (bitIndex / 8 + 1);
        int bit = bitIndex % 8;
        byte[] data = coe().sdoRead(OD_DI, subIndex).data;
        // A missing or empty reply yields null rather than false, so callers of the OrNull form
        // can tell a failed read from an input that is off.
        if (data == null || data.length < 1) {
            return null;
        }
        // Only the first byte of the reply is tested; with bit 5, the mask is 0x20.
        return (data[0] & (1 << bit)) != 0;
    }

    /**
     * 读取 16 位 DI 组值（便捷包装，失败返回 0）。
     */
    public short readDI16(int group) {
        // Maps a failed read to 0, which looks the same as all sixteen inputs off; use
        // readDI16OrNull when the difference matters.
        Short value = readDI16OrNull(group);
        return value != null ? value : 0;
    }

    /**
     * 读取 16 位 DI 组值（失败返回 null）。
     */
    public Short readDI16OrNull(int group) {
        // The group is used as the subindex as given, with no +1 offset, unlike the channel-based
        // AI and AO methods.
        return coe().sdoReadInt16(OD_DI_16BIT, (byte) group).value;
    }

    /**
     * 读取 32 位 DI 组值（便捷包装，失败返回 0）。对应 0x6020。
     */
    public int readDI32(int group) {
        Integer value = readDI32OrNull(group);
        return value != null ? value : 0;
    }

    /**
     * 读取 32 位 DI 组值（失败返回 null）。对应 0x6020。
     */
    public Integer readDI32OrNull(int group) {
        return coe().sdoReadInt32(OD_DI_32BIT, (byte) group).value;
    }

    /**
     * 写入 DI 极性 (0x6002)。
     */
    public void setDIPolarity(int subIndex, byte polarity) {
        // The SDO result is not checked, so a refused write returns normally.
        coe().sdoWrite(OD_DI_POLARITY, (byte) subIndex, new byte[]{ polarity });
    }

    /**
     * 读取 DI 极性（便捷包装，失败返回 0）。
     */
    public byte getDIPolarity(int subIndex) {
        Byte value = getDIPolarityOrNull(subIndex);
        return value != null ? value : 0;
    }

    /**
     * 读取 DI 极性（失败返回 null）。
     */
    public Byte getDIPolarityOrNull(int subIndex) {
        // Returns the first byte of the reply; any further bytes are ignored.
        byte[] data = coe().sdoRead(OD_DI_POLARITY, (byte) subIndex).data;
        if (data == null || data.length < 1) {
            return null;
        }
        return data[0];
    }

    /**
     * 写入 DI 滤波配置 (0x6003)。
     */
    public void setDIFilter(int subIndex, byte filter) {
        coe().sdoWrite(OD_DI_FILTER, (byte) subIndex, new byte[]{ filter });
    }

    /**
     * 读取 DI 滤波配置（便捷包装，失败返回 0）。
     */
    public byte getDIFilter(int subIndex) {
        Byte value = getDIFilterOrNull(subIndex);
        return value != null ? value : 0;
    }

    /**
     * 读取 DI 滤波配置（失败返回 null）。
     */
    public Byte getDIFilterOrNull(int subIndex) {
        byte[] data = coe().sdoRead(OD_DI_FILTER, (byte) subIndex).data;
        if (data == null || data.length < 1) {
            return null;
        }
        return data[0];
    }

    // ==================== DO (数字输出) ====================

    /**
     * 读取指定 DO 位的值（便捷包装，失败返回 false）。
     */
    public boolean readDO(int bitIndex) {
        Boolean value = readDOOrNull(bitIndex);
        return value != null && value;
    }

    /**
     * 读取指定 DO 位的值（失败返回 null）。
     */
    public Boolean readDOOrNull(int bitIndex) {
        // Same index-to-subindex and bit mapping as readDIOrNull, applied to 0x6200.
        byte subIndex = (byte) (bitIndex / 8 + 1);
        int bit = bitIndex % 8;
        byte[] data = coe().sdoRead(OD_DO, subIndex).data;
        if (data == null || data.length < 1) {
            return null;
        }
        return (data[0] & (1 << bit)) != 0;
    }

    /**
     * 写入指定 DO 位的值（读-改-写语义）。
     */
    public void writeDO(int bitIndex, boolean value) {
        // Writes by read-modify-write: the current byte of the group is read first so the other
        // seven outputs keep their states.
        byte subIndex = (byte) (bitIndex / 8 + 1);
        int bit = bitIndex % 8;
        byte[] data = coe().sdoRead(OD_DO, subIndex).data;
        // A failed read aborts instead of using 0 as the base, which would switch off the other
        // seven outputs of the group.
        if (data == null || data.length < 1) {
            throw new IllegalStateException("数字输出 0x6200:" + (subIndex & 0xFF)
                    + " 读回失败, 已中止写入 (从站 " + slave.SlaveNum + "): 禁止用 0 基线读-改-写覆盖整组输出");
        }
        // Example: current byte 0x05 with bit 1 set becomes 0x07; clearing bit 0 of 0x05 gives
        // 0x04.
        byte map = data[0];
        if (value) {
            map |= (byte) (1 << bit);
        } else {
            map &= (byte) ~(1 << bit);
        }
        // A refused write throws so the caller learns the output did not change.
        if (!coe().sdoWrite(OD_DO, subIndex, new byte[]{map}).ok) {
            throw new IllegalStateException("数字输出 0x6200:" + (subIndex & 0xFF)
                    + " 写入失败 (从站 " + slave.SlaveNum + ")");
        }
    }

    /**
     * 写虚拟 DI（对象 0x2120）。
     * SDO 写被拒绝时，改为经 PDO 写入，此时需将 0x2120 映射进 RxPDO。
     */
    public void writeVirtualDI(int bitIndex, boolean value) {
        // Each virtual DI is one byte holding 1 or 0 in its own subindex, equal to bitIndex. On
        // the PDO path, subindex 3 with 0x2120 at offset 10 is written at byte 10 + 3 - 1 = 12.
        byte subIndex = (byte) bitIndex;
        byte[] bytes = new byte[]{(byte) (value ? 1 : 0)};
        // The SDO attempt is made only until the first failure; a successful SDO write returns
        // here without touching the PDO image.
        if (!virtualDiFallback) {
            if (coe().sdoWrite(OD_VIRTUAL_DI, subIndex, bytes).ok) return;
            // The switch is made once per instance, so the warning is logged only on the first
            // failure.
            virtualDiFallback = true;
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                String.format("0x2120:%02X 虚拟 DI SDO abort 0x06020000 (对象须走 PDO), 已回退 PDO 写入",
                    subIndex & 0xFF));
        }
        // GetPdoOffsets fills offsets in parallel with objectIndices; one object is asked for, so
        // only offsets[0] is used.
        short[] objectIndices = {OD_VIRTUAL_DI};
        int[] offsets = new int[1];
        // Only the offset of object 0x2120 is requested; a count of 0 or less, or a negative
        // offset, means it is not mapped. That offset is the one of 0x2120:01, and the later
        // subindices follow it one byte each.
        int n = CalnovexCore.INSTANCE.GetPdoOffsets(slave.MasterIndex, slave.SlaveNum, 0, objectIndices, offsets, 1);
        // No mapping (0x2120:00 has none), or a rejected PDO write, raises an exception, so the
        // caller never sees a silent drop.
        if (n <= 0 || offsets[0] < 0 || subIndex == 0
                || !slave.PDO().writeFromTyped(bytes, offsets[0] + (subIndex & 0xFF) - 1)) {
            throw new IllegalStateException(String.format(
                "从站 %d 的 0x2120:%02X 须经 PDO 访问, 但当前无 PDO 映射 — 请把 0x2120 映射进 RxPDO 后重试。",
                slave.SlaveNum, subIndex & 0xFF));
        }
    }

    /** @see #writeVirtualDI(int, boolean) */
    public void WriteVirtualDI(int bitIndex, boolean value) {
        // Same behaviour as writeVirtualDI, exposed under a capitalised name.
        writeVirtualDI(bitIndex, value);
    }

    /**
     * 读取 16 位 DO 组值（便捷包装，失败返回 0）。对应 0x6201。
     */
    public short readDO16(int group) {
        Short value = readDO16OrNull(group);
        return value != null ? value : 0;
    }

    /**
     * 读取 16 位 DO 组值（失败返回 null）。对应 0x6201。
     */
    public Short readDO16OrNull(int group) {
        // The group is passed as the subindex without an offset, as in readDI16OrNull.
        return coe().sdoReadInt16(OD_DO_16BIT, (byte) group).value;
    }

    /**
     * 写入 16 位 DO 组值 (0x6201)。
     */
    public void writeDO16(int group, short value) {
        // Throws on a refused write; the message shows the group number as passed in.
        if (!coe().sdoWriteInt16(OD_DO_16BIT, (byte) group, value).ok) {
            throw new IllegalStateException("数字输出 0x6201:" + group
                    + " 写入失败 (从站 " + slave.SlaveNum + ")");
        }
    }

    /**
     * 读取 32 位 DO 组值（便捷包装，失败返回 0）。对应 0x6220。
     */
    public int readDO32(int group) {
        Integer value = readDO32OrNull(group);
        return value != null ? value : 0;
    }

    /**
     * 读取 32 位 DO 组值（失败返回 null）。对应 0x6220。
     */
    public Integer readDO32OrNull(int group) {
        return coe().sdoReadInt32(OD_DO_32BIT, (byte) group).value;
    }

    /**
     * 写入 32 位 DO 组值 (0x6220)。
     */
    public void writeDO32(int group, int value) {
        if (!coe().sdoWriteInt32(OD_DO_32BIT, (byte) group, value).ok) {
            throw new IllegalStateException("数字输出 0x6220:" + group
                    + " 写入失败 (从站 " + slave.SlaveNum + ")");
        }
    }

    // ==================== AI (模拟输入) ====================

    /**
     * 读取模拟输入通道值（便捷包装，失败返回 0）。
     */
    public int readAI(int channel) {
        Integer value = readAIOrNull(channel);
        return value != null ? value : 0;
    }

    /**
     * 读取模拟输入通道值（失败返回 null）。
     */
    public Integer readAIOrNull(int channel) {
        // Channel 0 maps to subindex 1. decodeInt32 accepts a 4-byte or a 2-byte reply, so the
        // value is not limited to one entry size.
        return decodeInt32(coe().sdoRead(OD_AI, (byte) (channel + 1)).data);
    }

    /**
     * 读取 32 位模拟输入通道值（按无符号 32 位解码）。对应 0x6402。
     */
    public long readAI32Unsigned(int channel) {
        Long value = readAI32UnsignedOrNull(channel);
        return value != null ? value : 0;
    }

    /**
     * 读取 32 位模拟输入通道值（失败返回 null）。对应 0x6402。
     */
    public Long readAI32UnsignedOrNull(int channel) {
        byte[] data = coe().sdoRead(OD_AI_32BIT, (byte) (channel + 1)).data;
        // Needs at least four bytes; the first 32 bits are decoded as unsigned into a long, so the
        // full 0 to 4294967295 range is kept.
        if (data == null || data.length < 4) {
            return null;
        }
        return ValueCodec.extractU64OrNull(data, 0, 32);
    }

    /**
     * 读取模拟输入全局中断使能寄存器（便捷包装，失败返回 0）。
     */
    public int readGlobalInterruptEnable() {
        Integer value = readGlobalInterruptEnableOrNull();
        return value != null ? value : 0;
    }

    /**
     * 读取模拟输入全局中断使能寄存器（失败返回 null）。
     */
    public Integer readGlobalInterruptEnableOrNull() {
        // Subindex 0 holds a single byte, which is returned unsigned, so a raw byte 0xFF reads as
        // 255 rather than -1.
        byte[] data = coe().sdoRead(OD_AI_GLOBAL_INTERRUPT, (byte) 0).data;
        if (data == null || data.length < 1) {
            return null;
        }
        return data[0] & 0xFF;
    }

    /**
     * 写入模拟输入全局中断使能寄存器（uint8, 0x6423）。
     */
    public boolean writeGlobalInterruptEnable(int value) {
        // Checked before the narrowing cast, since (byte) 256 would silently become 0 and (byte)
        // -1 would become 0xFF.
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(
                "全局中断使能 value 必须在 0-255 (uint8) 范围内，收到 " + value
            );
        }
        // Returns the SDO ok flag instead of throwing, as both limit writes below do.
        return coe().sdoWrite(OD_AI_GLOBAL_INTERRUPT, (byte) 0, new byte[]{(byte) value}).ok;
    }

    /**
     * 读取模拟输入通道上限值（便捷包装，失败返回 0）。
     */
    public int readAIUpperLimit(int channel) {
        Integer value = readAIUpperLimitOrNull(channel);
        return value != null ? value : 0;
    }

    /**
     * 读取模拟输入通道上限值（失败返回 null）。
     */
    public Integer readAIUpperLimitOrNull(int channel) {
        // Decoded by decodeInt32, so a 2-byte or a 4-byte limit entry is accepted.
        return decodeInt32(coe().sdoRead(OD_AI_UPPER_LIMIT, (byte) (channel + 1)).data);
    }

    /**
     * 读取模拟输入通道下限值（便捷包装，失败返回 0）。
     */
    public int readAILowerLimit(int channel) {
        Integer value = readAILowerLimitOrNull(channel);
        return value != null ? value : 0;
    }

    /**
     * 读取模拟输入通道下限值（失败返回 null）。
     */
    public Integer readAILowerLimitOrNull(int channel) {
        return decodeInt32(coe().sdoRead(OD_AI_LOWER_LIMIT, (byte) (channel + 1)).data);
    }

    /**
     * 写入模拟输入通道上限值 (0x6424)。
     */
    public boolean writeAIUpperLimit(int channel, int value) {
        // Always sends a 32-bit value to subindex channel + 1 and reports only whether the SDO
        // write succeeded.
        return coe().sdoWriteInt32(OD_AI_UPPER_LIMIT, (byte) (channel + 1), value).ok;
    }

    /**
     * 写入模拟输入通道下限值 (0x6425)。
     */
    public boolean writeAILowerLimit(int channel, int value) {
        return coe().sdoWriteInt32(OD_AI_LOWER_LIMIT, (byte) (channel + 1), value).ok;
    }

    /**
     * 读取模拟输出通道值（便捷包装，失败返回 0）。
     */
    public short readAO(int channel) {
        Short value = readAOOrNull(channel);
        return value != null ? value : 0;
    }

    /**
     * 读取模拟输出通道值（失败返回 null）。
     */
    public Short readAOOrNull(int channel) {
        // Channel 0 maps to subindex 1 of 0x6411, read as a 16-bit value.
        return coe().sdoReadInt16(OD_AO, (byte) (channel + 1)).value;
    }

    /**
     * 写入模拟输出通道值。
     */
    public void writeAO(int channel, short value) {
        // Throws on a refused write; the message reports the subindex channel + 1, not the channel
        // number.
        if (!coe().sdoWriteInt16(OD_AO, (byte) (channel + 1), value).ok) {
            throw new IllegalStateException("模拟输出 0x6411:" + (channel + 1)
                    + " 写入失败 (从站 " + slave.SlaveNum + ")");
        }
    }

    /**
     * 读取32位模拟输出通道值 (AO 32-bit, 0x6412)。
     */
    public int readAO32(int channel) {
        Integer value = readAO32OrNull(channel);
        return value != null ? value : 0;
    }

    /**
     * 读取32位模拟输出通道值 (失败返回 null)。
     */
    public Integer readAO32OrNull(int channel) {
        return coe().sdoReadInt32(OD_AO_32BIT, (byte) (channel + 1)).value;
    }

    /**
     * 写入32位模拟输出通道值 (AO 32-bit, 0x6412)。
     */
    public void writeAO32(int channel, int value) {
        // Same failure handling as writeAO, on the 32-bit object 0x6412.
        if (!coe().sdoWriteInt32(OD_AO_32BIT, (byte) (channel + 1), value).ok) {
            throw new IllegalStateException("模拟输出 0x6412:" + (channel + 1)
                    + " 写入失败 (从站 " + slave.SlaveNum + ")");
        }
    }


    /**
     * 写入数字输出通道错误模式 (0x6206)。
     */
    public void dOErrorMode(int channel, ErrorMode mode) {
        // The SDO result is not checked, so a refused write is not reported; the same holds for
        // the three error-setting methods below.
        coe().sdoWrite(OD_DO_ERROR_MODE, (byte) (channel + 1), new byte[]{ mode.value() });
    }

    /**
     * 写入数字输出通道错误值 (0x6207)。
     */
    public void dOErrorValue(int channel, byte value) {
        coe().sdoWrite(OD_DO_ERROR_VALUE, (byte) (channel + 1), new byte[]{ value });
    }

    /**
     * 读取数字输出通道错误模式（0x6206，便捷包装，失败返回 HOLD）。
     */
    public ErrorMode getDOErrorMode(int channel) {
        ErrorMode value = getDOErrorModeOrNull(channel);
        return value != null ? value : ErrorMode.HOLD;
    }

    /**
     * 读取数字输出通道错误模式（失败返回 null，0x6206）。
     */
    public ErrorMode getDOErrorModeOrNull(int channel) {
        byte[] data = coe().sdoRead(OD_DO_ERROR_MODE, (byte) (channel + 1)).data;
        if (data == null || data.length < 1) {
            return null;
        }
        // Only the value 1 maps to SAFE_VALUE; 0 and any other byte map to HOLD.
        return data[0] == 1 ? ErrorMode.SAFE_VALUE : ErrorMode.HOLD;
    }

    /**
     * 读取数字输出通道错误值（便捷包装，失败返回 0）。
     */
    public byte getDOErrorValue(int channel) {
        Byte value = getDOErrorValueOrNull(channel);
        return value != null ? value : 0;
    }

    /**
     * 读取数字输出通道错误值（失败返回 null，0x6207）。
     */
    public Byte getDOErrorValueOrNull(int channel) {
        byte[] data = coe().sdoRead(OD_DO_ERROR_VALUE, (byte) (channel + 1)).data;
        if (data == null || data.length < 1) {
            return null;
        }
        return data[0];
    }

    /**
     * 写入模拟输出通道错误模式 (0x6443)。
     */
    public void aOErrorMode(int channel, ErrorMode mode) {
        coe().sdoWrite(OD_AO_ERROR_MODE, (byte) (channel + 1), new byte[]{ mode.value() });
    }

    /**
     * 写入模拟输出通道错误值 (0x6444)。
     */
    public void aOErrorValue(int channel, short value) {
        // Sent as a 16-bit value; the result of sdoWriteInt16 is discarded.
        coe().sdoWriteInt16(OD_AO_ERROR_VALUE, (byte) (channel + 1), value);
    }

    /** 按数据长度解码有符号 32 位或 16 位整数，长度不足返回 null。 */
    private static Integer decodeInt32(byte[] data) {
        // Picks the width from the reply length: four or more bytes use the first 32 bits, two or
        // three bytes use the first 16 bits, and a 1-byte or empty reply yields null. A 3-byte
        // reply therefore ignores its third byte.
        if (data == null) {
            return null;
        }
        if (data.length >= 4) {
            Long value = ValueCodec.extractI64OrNull(data, 0, 32);
            // The 64-bit result is narrowed to int; for a 32-bit field read through the signed
            // extractor that keeps the value.
            return value == null ? null : (int) value.longValue();
        }
        if (data.length >= 2) {
            Long value = ValueCodec.extractI64OrNull(data, 0, 16);
            return value == null ? null : (int) value.longValue();
        }
        return null;
    }

    // ==================== 嵌套访问器 ====================

    public static class DIAccessor {
        /**
         * The package-private constructor means these objects come from CiA401's constructor or
         * from other package code, each tied to one owner.
         */
        private final CiA401 owner;

        DIAccessor(CiA401 owner) {
            this.owner = owner;
        }

        public boolean get(int bitIndex) {
            return owner.readDI(bitIndex);
        }

        public Boolean getOrNull(int bitIndex) {
            return owner.readDIOrNull(bitIndex);
        }
    }

    public static class DOAccessor {
        private final CiA401 owner;

        DOAccessor(CiA401 owner) {
            this.owner = owner;
        }

        public boolean get(int bitIndex) {
            return owner.readDO(bitIndex);
        }

        public Boolean getOrNull(int bitIndex) {
            return owner.readDOOrNull(bitIndex);
        }

        /**
         * Delegates to writeDO, so it reads before writing and throws if either transfer fails.
         */
        public void set(int bitIndex, boolean value) {
            owner.writeDO(bitIndex, value);
        }
    }

    public static class AIAccessor {
        private final CiA401 owner;

        AIAccessor(CiA401 owner) {
            this.owner = owner;
        }

        public int get(int channel) {
            return owner.readAI(channel);
        }

        public Integer getOrNull(int channel) {
            return owner.readAIOrNull(channel);
        }
    }

    public static class AOAccessor {
        private final CiA401 owner;

        AOAccessor(CiA401 owner) {
            this.owner = owner;
        }

        public short get(int channel) {
            return owner.readAO(channel);
        }

        public Short getOrNull(int channel) {
            return owner.readAOOrNull(channel);
        }

        /**
         * Delegates to writeAO, which throws on a refused write.
         */
        public void set(int channel, short value) {
            owner.writeAO(channel, value);
        }
    }

    @Override
    public String toString() {
        // Includes only the slave number; no SDO traffic is made.
        return "CiA401 I/O (从站 " + slave.SlaveNum + ")";
    }
}
