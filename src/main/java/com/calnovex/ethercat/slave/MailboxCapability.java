package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.internal.CalnovexCoreInternal;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;

/**
 * 邮箱协议支持查询工具。
 * <p>先经 {@code GetSlaveMailboxProto} 读位掩码；位未命中时按 {@link Details}
 * 再查 {@code SIIGetGeneralInfo} 中对应的 detail 字节。</p>
 */
final class MailboxCapability {

    // GetSlaveMailboxProto 返回的邮箱协议位掩码中的各个位
    public static final int MAILBOX_PROTOCOL_BIT_1 = 0x01;
    /**
     * The bits may be OR-combined when passed to query(). Any one of them being set in the mask
     * counts as supported.
     */
    public static final int MAILBOX_PROTOCOL_BIT_2 = 0x02;
    public static final int MAILBOX_PROTOCOL_BIT_3 = 0x04;
    public static final int MAILBOX_PROTOCOL_BIT_4 = 0x08;
    public static final int MAILBOX_PROTOCOL_BIT_5 = 0x10;
    public static final int MAILBOX_PROTOCOL_BIT_6 = 0x20;

    private MailboxCapability() {
    }

    /**
     * 查询从站是否支持指定邮箱协议。
     *
     * @param core    DC 门面实例
     * @param master  主站索引
     * @param about   从站号
     * @param bit     邮箱协议位常量（如 {@link #MAILBOX_PROTOCOL_BIT_1}）
     * @param details 位未命中时要查的 SII detail 字段；{@link Details#NONE} 表示不查
     * @return {@link Boolean#TRUE} 表示支持；{@link Boolean#FALSE} 表示 detail 字节表明不支持；
     *         {@code null} 表示无法给出结论（实例为 null / 从站号为 0 / 位未命中且不查 detail /
     *         {@code SIIGetGeneralInfo} 失败 / 该 detail 不作判定）
     */
    public static Boolean query(CalnovexCore core, short master, short about,
                                int bit, Details details) {
        // Returns before any native call. Slave number 0 never gets an answer.
        if (core == null || about == 0) return null;
        try {
            int mask = core.GetSlaveMailboxProto(master, about);
            if ((mask & bit) != 0) return true;
        } catch (Throwable e) {
            // The error is only logged. Execution falls through to the detail check instead of
            // returning.
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "邮箱能力查询: GetSlaveMailboxProto 失败 (master=" + master
                            + ", slave=" + (about & 0xFFFF) + ", bit=0x" + Integer.toHexString(bit) + "): "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        if (details == Details.NONE) return null;
        try {
            CalnovexCore.SiiGeneralInfoNative info = new CalnovexCore.SiiGeneralInfoNative();
            // A return other than 1 gives null, not false.
            if (CalnovexCoreInternal.INSTANCE.D_1273( master, about, info) != 1) return null;
            switch (details) {
                // CoE tests the whole byte. EoE and SoE test only bit 0.
                case COE: return info.CoeDetails != 0;
                case EOE: return (info.EoeDetails & 0x01) != 0;
                case FOE: return null;
                // SoE can only yield TRUE or null. A cleared bit is never reported as FALSE.
                case SOE: return (info.SoeDetails & 0x01) != 0 ? Boolean.TRUE : null;
                default:  return null;
            }
        } catch (Throwable e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "邮箱能力查询: SIIGetGeneralInfo 失败 (master=" + master + ", slave=" + (about & 0xFFFF)
                            + ", details=" + details + "): " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * 位掩码未命中时要查的 {@code SIIGetGeneralInfo} detail 字段。
     */
    public enum Details {
        /** 不查 detail 字节。 */
        NONE,
        /** CoE 邮箱：查 CoeDetails。 */
        COE,
        /** EoE 邮箱：查 EoeDetails 的 bit0。 */
        EOE,
        /** FoE 邮箱：不作判定，返回 null。 */
        FOE,
        /** SoE 邮箱：查 SoeDetails 的 bit0。 */
        SOE
    }
}
