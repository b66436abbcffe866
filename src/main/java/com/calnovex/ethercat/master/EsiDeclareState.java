/*
 * Pairs each declaration state with an integer code and maps codes back to states, so fromValue
 * never returns null.
 */
package com.calnovex.ethercat.master;

/** Three-state result for ESI optional scalars: DECLARED / NOT_DECLARED / UNREADABLE. */
public enum EsiDeclareState {
    DECLARED(1),
    NOT_DECLARED(0),
    UNREADABLE(-2);

    public final int value;

    EsiDeclareState(int value) {
        this.value = value;
    }

    public static EsiDeclareState fromValue(int value) {
        if (value == 1) {
            return DECLARED;
        }
        if (value == 0) {
            return NOT_DECLARED;
        }
        // Any code other than 1 or 0, such as -2 or 7, ends up here.
        return UNREADABLE;
    }
}
