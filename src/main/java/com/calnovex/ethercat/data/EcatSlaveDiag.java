package com.calnovex.ethercat.data;

/**
 * 从站诊断值类型: 过程数据 WKC 贡献、AL 状态镜像、邮箱健康度。
 */
public final class EcatSlaveDiag {

    private EcatSlaveDiag() {
    }

    /** Whether the slave contributed to the process-data working counter. */
    public enum EcWcContributed {
        UNKNOWN,
        CONTRIBUTED,
        NOT_CONTRIBUTED;

        /** Native WC state: 1 contributed, 0 not contributed, anything else unknown. */
        public static EcWcContributed fromByte(int raw) {
            switch (raw) {
                case 1:  return CONTRIBUTED;
                case 0:  return NOT_CONTRIBUTED;
                default: return UNKNOWN;
            }
        }
    }

    /**
     * 16-bit AL status mirror sampled while the master is in OP. A raw value of 0 means "not
     * sampled" (未采样).
     */
    public static final class EcAlStatusMirror {
        private final int raw;

        private EcAlStatusMirror(int raw) {
            this.raw = raw & 0xFFFF;
        }

        public static EcAlStatusMirror fromRaw(int raw) {
            return new EcAlStatusMirror(raw);
        }

        @Override
        public String toString() {
            return raw != 0
                    ? EcState.fromValue(raw) + ((raw & 0x10) != 0 ? "+ERR" : "") + String.format(" (0x%04X)", raw)
                    : "未采样";
        }
    }

    /** Mailbox health of a slave as the native health monitor reports it. */
    public enum EcMailboxHealth {
        UNKNOWN,
        HEALTHY,
        DEGRADED;

        /** Native code: 0 healthy, 1 degraded, anything else unknown. */
        public static EcMailboxHealth fromByte(int raw) {
            switch (raw) {
                case 0:  return HEALTHY;
                case 1:  return DEGRADED;
                default: return UNKNOWN;
            }
        }
    }
}
