package com.calnovex.ethercat.slave;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeoutException;

/**
 * 邮箱协议错误归类: timeout detection for caught exceptions, and the one error-code rule that the
 * protocol classes call under their own names (a code of 0 takes the fallback).
 */
final class ErrorClassifier {

    private ErrorClassifier() {}

    /** True when the throwable or one of its causes is a timeout. */
    static boolean isTimeout(Throwable t) {
        for (Throwable c = t; c != null; c = (c.getCause() == c ? null : c.getCause())) {
            if (c instanceof TimeoutException || c instanceof InterruptedIOException) {
                return true;
            }
        }
        return false;
    }

    /** code when it is non-zero, else fallback. */
    static long resolveErrorCode(long code, long fallback) {
        return code != 0 ? code : fallback;
    }

    static long classify(long nativeCode, long fallback) {
        return resolveErrorCode(nativeCode, fallback);
    }

    static long toErrorCode(long code, long fallback) {
        return resolveErrorCode(code, fallback);
    }

    static long normalizeErrorCode(long code, long fallback) {
        return resolveErrorCode(code, fallback);
    }

    static long codeOrDefault(long code, long fallback) {
        return resolveErrorCode(code, fallback);
    }
}
