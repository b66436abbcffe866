package com.calnovex.ethercat.abstractions;

/**
 * 邮箱协议公共接口 (CoE, SoE, FoE, EoE, AoE, VoE, FSoE).
 */
public interface IMailboxProtocol {

    /** Mailbox type: AoE 0x01, EoE 0x02, CoE 0x03, FoE 0x04, SoE 0x05, FSoE 0x08, VoE 0x0F. */
    byte getProtocolType();

    /** Protocol name, e.g. "CoE". */
    String getProtocolName();

    /** Whether the slave supports this protocol. */
    boolean isSupported();

    /** TRUE/FALSE when support is known, null when it is not. */
    default Boolean supportState() {
        return isSupported();
    }

    /** Whether {@link #supportState()} is known. */
    default boolean isSupportKnown() {
        return supportState() != null;
    }

    /** Result of the last operation; PENDING before the first one and after a reset. */
    MailboxStatus getLastStatus();

    /** Error code of the last operation, 0 after success. */
    long getLastErrorCode();

    /** Mailbox counters of this slave and protocol. */
    MailboxStatistics getStatistics();

    /** Clears the counters and the last status. */
    void resetStatistics();
}
