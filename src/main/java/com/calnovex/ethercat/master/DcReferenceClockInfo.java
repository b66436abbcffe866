/*
 * Immutable description of which slave serves as a master's DC reference clock, together with its
 * selection tier, the tier text and whether it is a chain-head fallback. Instances are created
 * only inside this package, and NONE is the shared placeholder.
 */
package com.calnovex.ethercat.master;

/// 参考时钟详情。
/// <para>`NONE` 常量的 slaveIndex=0,此时 {@link #isKnown()}=false。</para>
public final class DcReferenceClockInfo {

    /** 无 DC 从站 / 未选中参考钟 */
    public static final DcReferenceClockInfo NONE = new DcReferenceClockInfo(
            0, DcReferenceClockTier.NONE, "无DC从站(未选中参考钟)", false);

    /** 参考钟从站索引;0 = 无 DC 从站/未知 */
    public final int slaveIndex;
    public final DcReferenceClockTier tier;
    /** 等级说明文本;null 时为空串 */
    public final String tierText;
    /** 是否为链首兜底参考钟 */
    public final boolean isChainHeadFallback;

    DcReferenceClockInfo(int slaveIndex, DcReferenceClockTier tier, String tierText, boolean isChainHeadFallback) {
        this.slaveIndex = slaveIndex;
        this.tier = tier;
        // A null tier text becomes an empty string, so toString never prints null for it.
        this.tierText = tierText != null ? tierText : "";
        this.isChainHeadFallback = isChainHeadFallback;
    }

    /** slaveIndex != 0 */
    public boolean isKnown() { return slaveIndex != 0; }

    @Override
    public String toString() {
        return "DcReferenceClockInfo{slave=" + slaveIndex + ", tier=" + tier
                + " (" + tierText + "), fallback=" + isChainHeadFallback + "}";
    }
}
