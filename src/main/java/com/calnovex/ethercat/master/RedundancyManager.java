/*
 * Wraps the redundancy functions of one master. Each public query first checks that the master is
 * usable, then reads from the native core singleton or a Diagnostics helper for the same master.
 * getStatus turns the raw native struct into an immutable RedundancyStatus, widening unsigned
 * 32-bit counters into longs and link flags into booleans. engineState and checkHealth return
 * native results directly, and the process-data mode setter validates its argument before passing
 * it on. toString builds on getStatus and turns the availability exception into a fixed message.
 */
package com.calnovex.ethercat.master;

public class RedundancyManager {
    private final short masterIndex;
    /**
     * Taken from the singleton once in the constructor, so every call on this manager goes through
     * the same core instance.
     */
    private final CalnovexCore core;

    public RedundancyManager(short masterIndex) {
        this.masterIndex = masterIndex;
        this.core = CalnovexCore.INSTANCE;
    }

    /**
     * Called first by every public method, so no native call is made for an unusable master;
     * toString relies on this failing with IllegalStateException.
     */
    private void ensureAvailable() {
        MasterEvents.requireMaster(masterIndex, "冗余管理 (RedundancyManager)");
    }

    public RedundancyStatus getStatus() {
        ensureAvailable();
        CalnovexCore.RedundancyStatus raw = new Diagnostics(masterIndex).getRedundancyStatus();
        // A null native status is passed on as null, and toString then prints its "not available"
        // text instead of failing.
        if (raw == null) return null;
        // Each counter is masked to its unsigned 32-bit value, so a native count stored as int -1
        // becomes 4294967295 rather than a negative number; a non-zero link flag means the link is
        // up.
        return new RedundancyStatus(
            raw.State, raw.PrimaryLinkUp != 0, raw.SecondaryLinkUp != 0,
            raw.PrimaryTxFrames & 0xFFFFFFFFL, raw.PrimaryRxFrames & 0xFFFFFFFFL,
            raw.SecondaryTxFrames & 0xFFFFFFFFL, raw.SecondaryRxFrames & 0xFFFFFFFFL,
            raw.FailoverCount & 0xFFFFFFFFL, raw.LastFailoverTime & 0xFFFFFFFFL);
    }

    public RedundancyEngineState engineState() {
        ensureAvailable();
        // Codes the native side returns that are not 0 to 5 come back as Unknown rather than
        // throwing.
        return RedundancyEngineState.fromValue(core.GetRedunState(masterIndex));
    }

    public boolean checkHealth() {
        ensureAvailable();
        return core.CheckRedundancyHealth(masterIndex);
    }

    public boolean setRedProcessdata(int mode) {
        ensureAvailable();
        // Only modes 0, 1 and 2 pass; any other value returns false without reaching the native
        // setter.
        if (mode < 0 || mode > 2) return false;

        // mode 1 is rejected on Windows
        if (mode == 1) {
            // The empty default keeps a missing property from matching, and lowercasing lets
            // "Windows 10" match "windows".
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("windows")) return false;
        }
        // The native setter takes no master index and its outcome is not read, so true only means
        // the mode passed the checks above.
        core.SetRedProcessdata(mode);
        return true;
    }

    public int getRedProcessdata() {
        ensureAvailable();
        return core.GetRedProcessdata();
    }

    @Override
    public String toString() {
        // getStatus can throw from ensureAvailable, and catching that here keeps toString usable
        // on a master that is gone.
        try {
            RedundancyStatus status = getStatus();
            return status != null ? status.toString() : "冗余状态不可用";
        } catch (IllegalStateException e) {
            return "主站不可用 (未创建 / 正在关闭 / 已释放)";
        }
    }

    /**
     * Immutable snapshot built only by getStatus through the package-private constructor.
     */
    public static class RedundancyStatus {
        public final RedundancyState state;
        public final int rawState;
        public final boolean primaryLinkUp;
        public final boolean secondaryLinkUp;
        public final long primaryTxFrames;
        public final long primaryRxFrames;
        public final long secondaryTxFrames;
        public final long secondaryRxFrames;
        public final long failoverCount;
        public final long lastFailoverTime;

        RedundancyStatus(int rawState, boolean primaryLinkUp, boolean secondaryLinkUp,
                         long primaryTxFrames, long primaryRxFrames,
                         long secondaryTxFrames, long secondaryRxFrames,
                         long failoverCount, long lastFailoverTime) {
            // The raw code is kept next to the decoded state so that an unrecognised code can
            // still be shown.
            this.state = RedundancyState.fromValue(rawState);
            this.rawState = rawState;
            this.primaryLinkUp = primaryLinkUp;
            this.secondaryLinkUp = secondaryLinkUp;
            this.primaryTxFrames = primaryTxFrames;
            this.primaryRxFrames = primaryRxFrames;
            this.secondaryTxFrames = secondaryTxFrames;
            this.secondaryRxFrames = secondaryRxFrames;
            this.failoverCount = failoverCount;
            this.lastFailoverTime = lastFailoverTime;
        }

        @Override
        public String toString() {
            // Only UNKNOWN appends the raw code; for example, raw 7 prints as "未知(raw=7)".
            String stateDesc = (state == RedundancyState.UNKNOWN)
                ? state.getDescription() + "(raw=" + rawState + ")"
                : state.getDescription();
            return String.format("状态: %s, 主链路: %s, 备链路: %s, 故障转移: %d 次",
                    stateDesc, primaryLinkUp ? "UP" : "DOWN", secondaryLinkUp ? "UP" : "DOWN",
                    failoverCount);
        }
    }

    /**
     * Uses -1 for UNKNOWN so it cannot clash with the codes 0 to 3; fromValue returns UNKNOWN for
     * any other code.
     */
    public enum RedundancyState {
        NONE(0), PRIMARY(1), SECONDARY(2), BOTH(3), UNKNOWN(-1);
        private final int value;
        RedundancyState(int value) { this.value = value; }
        public int getValue() { return value; }
        public static RedundancyState fromValue(int v) {
            for (RedundancyState s : values()) {
                if (s.value == v) return s;
            }
            return UNKNOWN;
        }
        public String getDescription() {
            switch (this) {
                case NONE: return "无冗余";
                case PRIMARY: return "主网络";
                case SECONDARY: return "备用网络";
                case BOTH: return "双网络活动";
                default: return "未知";
            }
        }
    }
}
