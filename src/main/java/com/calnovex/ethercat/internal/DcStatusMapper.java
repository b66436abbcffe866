/*
 * Pure static translations from raw DC readings (support flag, ESI sync mode, propagation delay,
 * PDO and SYNC0 state) into the master's DC enums and their display text.
 */
package com.calnovex.ethercat.internal;

import com.calnovex.ethercat.master.DcCapability;
import com.calnovex.ethercat.master.DcPropagationDelayOrigin;
import com.calnovex.ethercat.master.DcReferenceClockTier;

public final class DcStatusMapper {

    private DcStatusMapper() {}

    /**
     * Without DC support, modes below -1 give UNKNOWN and any other mode gives NONE, e.g.
     * (false,-2) gives UNKNOWN and (false,3) gives NONE; with support, 0 and 1 give free-run, 2
     * gives SYNC0, 3 gives SYNC0 and SYNC1, and anything else gives UNKNOWN.
     */
    public static DcCapability mapCapability(boolean dcSupported, int esiSyncMode) {
        if (!dcSupported) return esiSyncMode < -1 ? DcCapability.UNKNOWN : DcCapability.NONE;
        switch (esiSyncMode) {
            case 0:
            case 1:
                return DcCapability.FREE_RUN_ONLY;
            case 2:
                return DcCapability.SYNC0;
            case 3:
                return DcCapability.SYNC0_AND_SYNC1;
            case -1:
            default:
                return DcCapability.UNKNOWN;
        }
    }

    /**
     * A negative value means no reading, and exactly 0 is kept apart as ambiguous: 0 gives
     * ZERO_NS_AMBIGUOUS while 12 gives NON_ZERO_LANDED_BASELINE.
     */
    public static DcPropagationDelayOrigin mapPropagationDelayOrigin(int propagationDelayNs) {
        if (propagationDelayNs < 0) return DcPropagationDelayOrigin.UNKNOWN;
        return propagationDelayNs == 0
                ? DcPropagationDelayOrigin.ZERO_NS_AMBIGUOUS
                : DcPropagationDelayOrigin.NON_ZERO_LANDED_BASELINE;
    }

    /**
     * Checks run in strict order, so a slave without DC is NONE whatever its PDO state; PDO_PROVEN
     * needs both an armed SYNC0 and a non-zero cycle0, and USER is never returned here.
     */
    public static DcReferenceClockTier mapReferenceClockTier(
            boolean dcSupported, boolean hasPdoInput, boolean sync0Armed, boolean cycle0Nonzero) {
        if (!dcSupported) return DcReferenceClockTier.NONE;
        if (!hasPdoInput) return DcReferenceClockTier.NO_PDO;
        if (sync0Armed && cycle0Nonzero) return DcReferenceClockTier.PDO_PROVEN;
        return DcReferenceClockTier.PDO_ARMED;
    }

    /**
     * Null and unmatched tiers share the unknown text, and autoEligible changes only the text for
     * NONE.
     */
    public static String describeReferenceClockTier(DcReferenceClockTier tier, boolean autoEligible) {
        if (tier == null) return "档位未知(读不到)";
        switch (tier) {
            case USER:
                return "用户显式指定";
            case PDO_PROVEN:
                return "有PDO+SYNC0已武装+cycle0有效";
            case PDO_ARMED:
                return "有PDO+已武装";
            case NO_PDO:
                return "无PDO+已武装(回退)";
            case NONE:
                return autoEligible ? "链首兜底(无已武装DC站)" : "无DC从站";
            default:
                return "档位未知(读不到)";
        }
    }
}
