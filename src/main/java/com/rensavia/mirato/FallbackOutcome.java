/*
 * Seven outcome constants. getEntries returns a single entries list built from values() when the
 * class loads, in declaration order.
 */
package com.rensavia.mirato;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FallbackOutcome {
    CANCELLED,
    NOT_SERVICE_ERROR,
    DIALOG_PENDING,
    RETRY_IN_APP,
    REPORT_IN_PANEL,
    LAUNCH_DIALOG,
    UNAVAILABLE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
