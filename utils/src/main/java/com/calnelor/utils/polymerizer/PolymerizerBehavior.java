/*
 * Lists the verdicts a strategy can give, each with an int code.
 */
package com.calnelor.utils.polymerizer;

public enum PolymerizerBehavior {

    UNKNOWN(0),
    SILENCE(1),
    BEFORE_ADD(2),
    AFTER_ADD(3);

    private final int value;

    PolymerizerBehavior(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps a code back to its constant; unmatched codes, e.g. 7, give UNKNOWN, which Polymerizer
     * rejects.
     */
    public static PolymerizerBehavior getInstance(final int value) {
        for (final PolymerizerBehavior behavior : values()) {
            if (behavior.getValue() == value) return behavior;
        }
        return UNKNOWN;
    }
}
