package com.rensavia.mirato;

/**
 * The constant order fixes each ordinal. entries is built once from values().
 */
public enum HandoffOutcome {
    LAUNCH,
    DROPPED,
    UNAVAILABLE;

    private static final r1.a_2 entries = w0.a_2.h(values());

    public static r1.a_2 getEntries() {
        return entries;
    }
}
