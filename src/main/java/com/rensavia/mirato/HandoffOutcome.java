/*
 * Three outcome constants, listed through one entries list built from values() in declaration
 * order.
 */
package com.rensavia.mirato;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HandoffOutcome {
    LAUNCH,
    DROPPED,
    UNAVAILABLE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
