package com.calnovex.ethercat.master;

/**
 * Three-state semantics for ESI query wrappers where 0 is a valid value; the value is kept only when DECLARED.
 */
public final class EsiDeclareU16 {

    public final EsiDeclareState state;
    public final Integer value;

    public EsiDeclareU16(EsiDeclareState state, Integer value) {
        // A null state is stored as UNREADABLE.
        this.state = state != null ? state : EsiDeclareState.UNREADABLE;
        // The value is dropped unless DECLARED, so other states never carry a number. A DECLARED
        // state may still hold null.
        this.value = this.state == EsiDeclareState.DECLARED ? value : null;
    }

    public boolean hasValue() {
        return state == EsiDeclareState.DECLARED;
    }

    public boolean isNotDeclared() {
        return state == EsiDeclareState.NOT_DECLARED;
    }

    public boolean isUnreadable() {
        return state == EsiDeclareState.UNREADABLE;
    }

    @Override
    public String toString() {
        return hasValue() ? "EsiDeclareU16(" + state + ", " + value + ")" : "EsiDeclareU16(" + state + ")";
    }
}
