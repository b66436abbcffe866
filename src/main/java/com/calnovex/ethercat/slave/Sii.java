package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * 底层 EtherCAT 从站信息接口 (SII) 门面。
 * <p>
 * 这里只尽量复用 DLL 提供的粗粒度接口，不在底层遍历协议细节。
 * </p>
 * <h2>SII 三态——不塌缩为布尔</h2>
 * <p>三态方法：{@link #tryFindCategory}、{@link #tryReadCategory}、{@link #tryGetGeneralInfo}、
 * {@link #tryReadIdentity}、{@link #tryReadSerialNumber} 各自返回 {@link SiiReadStatus}
 * （{@code OK} / {@code NOT_FOUND} / {@code READ_FAILED}），
 * 值经各方法自己的出参数组 {@code [0]} 返回。</p>
 */
public class Sii {
    private static final int MAX_CATEGORY_COUNT = 256;
    private static final int GENERAL_CATEGORY_TYPE = 0x1E;
    private static final int IDENTITY_START_WORD = 0x0008;
    private static final int SERIAL_NUMBER_WORD = 0x000E;

    private final CalnovexCore core;
    private final short masterIndex;
    private final short slaveNumber;

    public Sii(CalnovexCore core, short master, short slave) {
        // Only core is checked. Master and slave numbers are stored as given.
        if (core == null) throw new IllegalArgumentException("dll 不能为 null");
        this.core = core;
        this.masterIndex = master;
        this.slaveNumber = slave;
    }

    /**
     * SII 通用三态判据（纯静态、可复用）。
     * <p>{@code ok==true} → {@link SiiReadStatus#OK}；否则再看：{@code count<0}（枚举失败）→
     * {@link SiiReadStatus#READ_FAILED}；{@code count>=0} 且目标 category 未枚举到（{@code found=false}）→
     * {@link SiiReadStatus#NOT_FOUND}；{@code count>=0} 且 {@code found=true} →
     * {@link SiiReadStatus#READ_FAILED}。</p>
     */
    static SiiReadStatus resolveReadStatus(boolean ok, int count, boolean found) {
        if (ok) {
            return SiiReadStatus.OK;
        }
        // A failed enumeration cannot prove absence, so it is always READ_FAILED.
        if (count < 0) {
            return SiiReadStatus.READ_FAILED;
        }
        // A category that is listed but not readable is READ_FAILED, not NOT_FOUND.
        return found ? SiiReadStatus.READ_FAILED : SiiReadStatus.NOT_FOUND;
    }

    /**
     * 在 SII 中查找指定 category。
     *
     * @param category   category 类型
     * @param byteOffset 输出：byte 偏移（下标 {@code [0]}）
     * @param byteSize   输出：byte 大小（下标 {@code [0]}）
     * @return 三态——{@code OK}→{@code byteOffset[0]} 有效；{@code NOT_FOUND}→SII 中没有该区块；
     *         {@code READ_FAILED}→读失败
     */
    public SiiReadStatus tryFindCategory(int category, int[] byteOffset, int[] byteSize) {
        requireOutputArray(byteOffset, "byteOffset");
        requireOutputArray(byteSize, "byteSize");
        // The outputs are zeroed first, so every non-OK return leaves 0 in them.
        byteOffset[0] = 0;
        byteSize[0] = 0;
        IntByReference offsetRef = new IntByReference(0);
        IntByReference sizeRef = new IntByReference(0);
        short cat = (short) category;
        int ok = core.SIIFindCategory(masterIndex, slaveNumber, cat, offsetRef, sizeRef);
        if (ok != 1) {
            // A failed find is told apart from "absent" by listing the categories.
            return enumerateCategoriesStatus(cat);
        }
        byteOffset[0] = offsetRef.getValue();
        byteSize[0] = sizeRef.getValue();
        return SiiReadStatus.OK;
    }

    /**
     * 读取指定 category 数据。
     *
     * @param category category 类型
     * @param data     输出：category 数据（按实际返回大小裁切）（下标 {@code [0]}）
     * @param maxSize  最大读取字节数
     * @return 三态——{@code OK}→{@code data[0]} 为实际读取字节；{@code NOT_FOUND}→SII 中没有该区块；
     *         {@code READ_FAILED}→读失败
     */
    public SiiReadStatus tryReadCategory(int category, byte[][] data, int maxSize) {
        if (data == null || data.length < 1) {
            throw new IllegalArgumentException("data 必须是长度至少 1 的出参数组");
        }
        data[0] = null;
        int[] offsetRef = new int[1];
        int[] sizeRef = new int[1];
        SiiReadStatus findStatus = tryFindCategory(category, offsetRef, sizeRef);
        if (findStatus != SiiReadStatus.OK) {
            return findStatus;
        }

        int requestSize = Math.min(maxSize, sizeRef[0]);
        // maxSize ≤ 0 or an empty category returns OK with a zero-length array. No native read is
        // made.
        if (requestSize <= 0) {
            data[0] = new byte[0];
            return SiiReadStatus.OK;
        }

        byte[] buffer = new byte[requestSize];
        IntByReference actualSizeRef = new IntByReference(0);
        int ok = core.SIIReadCategory(masterIndex, slaveNumber, (short) category, buffer, requestSize, actualSizeRef);
        if (ok != 1) {
            return SiiReadStatus.READ_FAILED;
        }

        int actualSize = actualSizeRef.getValue();
        if (actualSize < 0) actualSize = 0;
        // The reported size is clamped to 0..requestSize, so the copy below cannot run past the
        // buffer.
        if (actualSize > requestSize) actualSize = requestSize;
        if (actualSize == requestSize) {
            data[0] = buffer;
        } else {
            byte[] trimmed = new byte[actualSize];
            System.arraycopy(buffer, 0, trimmed, 0, actualSize);
            data[0] = trimmed;
        }
        return SiiReadStatus.OK;
    }

    /**
     * 读取 SII 通用信息（General 类型）。
     * <p>native 读失败后用 {@code tryFindCategory(GENERAL)} 复核，区分"General 缺失"与"读失败"。</p>
     *
     * @param info 输出：通用信息快照（下标 {@code [0]}）
     * @return {@code OK}→{@code info[0]} 填好；{@code NOT_FOUND}→SII 中没有 General 区块；
     *         {@code READ_FAILED}→读失败
     */
    public SiiReadStatus tryGetGeneralInfo(SiiGeneralInfo[] info) {
        if (info == null || info.length < 1) {
            throw new IllegalArgumentException("info 必须是长度至少 1 的出参数组");
        }
        info[0] = null;
        CalnovexCore.SiiGeneralInfoNative nativeInfo = new CalnovexCore.SiiGeneralInfoNative();
        int ok = core.SIIGetGeneralInfo(masterIndex, slaveNumber, nativeInfo);
        if (ok != 1) {
            int[] off = new int[1];
            int[] sz = new int[1];
            // Only a confirmed NOT_FOUND is passed on. A READ_FAILED from the find, or an OK
            // (category present), both give READ_FAILED.
            return tryFindCategory(GENERAL_CATEGORY_TYPE, off, sz) == SiiReadStatus.NOT_FOUND
                    ? SiiReadStatus.NOT_FOUND : SiiReadStatus.READ_FAILED;
        }

        info[0] = new SiiGeneralInfo(
                nativeInfo.GroupIdx,
                nativeInfo.ImageIdx,
                nativeInfo.OrderIdx,
                nativeInfo.NameIdx,
                nativeInfo.CoeDetails,
                nativeInfo.FoeDetails,
                nativeInfo.EoeDetails,
                nativeInfo.SoeDetails,
                nativeInfo.Flags,
                nativeInfo.EbusCurrentMa,
                nativeInfo.PhysicalPort
        );
        return SiiReadStatus.OK;
    }

    /**
     * 读取设备标识（厂商/产品码/修订号/序列号）。
     * <p>直读 SII EEPROM 0x0008..0x000F 共 8 个 word，任一 word 读失败即返回 {@code READ_FAILED}；
     * 不会出现 {@code NOT_FOUND}。</p>
     *
     * @param identity 输出：设备标识（下标 {@code [0]}）
     * @return {@code OK}→{@code identity[0]} 填好；{@code READ_FAILED}→读失败
     */
    public SiiReadStatus tryReadIdentity(SiiIdentity[] identity) {
        if (identity == null || identity.length < 1) {
            throw new IllegalArgumentException("out 必须是长度至少 1 的出参数组");
        }
        identity[0] = null;
        int[] words = new int[8];
        for (int i = 0; i < words.length; i++) {
            int w = readWord((short) (IDENTITY_START_WORD + i));
            if (w < 0) {
                return SiiReadStatus.READ_FAILED;
            }
            words[i] = w;
        }
        // Each value is low word first. Example: words 0x1234 and 0x0002 give 0x00021234. The long
        // cast keeps values ≥ 0x80000000 positive.
        identity[0] = new SiiIdentity(
                (long) words[0] | ((long) words[1] << 16),
                (long) words[2] | ((long) words[3] << 16),
                (long) words[4] | ((long) words[5] << 16),
                (long) words[6] | ((long) words[7] << 16)
        );
        return SiiReadStatus.OK;
    }

    /**
     * 读取设备序列号。
     * <p>直读 SII EEPROM 0x000E 与 0x000F 两个 word（32 位序列号），
     * 只回 {@code OK}/{@code READ_FAILED} 二态。序列号为 0 本身是合法值。</p>
     *
     * @param out 输出：32 位序列号（{@code [0]}）
     * @return {@code OK}→{@code out[0]} 填好；{@code READ_FAILED}→读失败
     */
    public SiiReadStatus tryReadSerialNumber(int[] out) {
        requireOutputArray(out, "out");
        out[0] = 0;
        int lo = readWord((short) SERIAL_NUMBER_WORD);
        // The high word is read only if the low word succeeded.
        int hi = lo < 0 ? -1 : readWord((short) (SERIAL_NUMBER_WORD + 1));
        if (lo < 0 || hi < 0) {
            return SiiReadStatus.READ_FAILED;
        }
        // The result is the raw 32 bits in an int. Example: hi=0x8000 and lo=0x0001 give
        // 0x80000001, which is negative as an int.
        out[0] = lo | (hi << 16);
        return SiiReadStatus.OK;
    }

    /**
     * 读一个 16 位 SII word。
     *
     * @param wordAddress SII EEPROM word 地址
     * @return 该 word 的值（0..0xFFFF），失败时返回 -1
     */
    private int readWord(short wordAddress) {
        ShortByReference valueRef = new ShortByReference((short) 0);
        int ok = core.SIIReadWord(masterIndex, slaveNumber, wordAddress, valueRef);
        if (ok != 1) {
            return -1;
        }
        // The mask keeps the result at 0..0xFFFF, so a word of 0xFFFF is never mistaken for the
        // failure value -1.
        return valueRef.getValue() & 0xFFFF;
    }

    private SiiReadStatus enumerateCategoriesStatus(short category) {
        short[] categories = new short[MAX_CATEGORY_COUNT];
        int count;
        try {
            count = core.SIIEnumerateCategories(masterIndex, slaveNumber, categories, categories.length);
        } catch (Throwable ignored) {
            count = -1;
        }
        boolean found = false;
        if (count >= 0) {
            // The scan is clamped to the buffer length even if count exceeds 256.
            int loop = Math.min(count, categories.length);
            for (int i = 0; i < loop; i++) {
                if (categories[i] == category) {
                    found = true;
                    break;
                }
            }
        }
        return resolveReadStatus(false, count, found);
    }

    private static void requireOutputArray(int[] out, String name) {
        if (out == null || out.length < 1) {
            throw new IllegalArgumentException(name + " 必须是长度至少 1 的出参数组");
        }
    }
}
