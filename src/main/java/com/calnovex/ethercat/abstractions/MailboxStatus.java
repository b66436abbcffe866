package com.calnovex.ethercat.abstractions;

/**
 * 邮箱操作结果状态。
 */
public enum MailboxStatus {
    /** No operation has finished yet (initial value and after a reset). */
    PENDING,
    SUCCESS,
    TIMEOUT,
    MAILBOX_ERROR,
    INVALID_ARG,
    /** The native entry point is missing. */
    NOT_IMPLEMENTED,
    /** The slave answered outside what the protocol allows. */
    PROTO_MISMATCH,
    CANCELLED
}
