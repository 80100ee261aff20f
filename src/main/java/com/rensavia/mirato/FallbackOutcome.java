package com.rensavia.mirato;

/**
 * The constant order fixes each ordinal. entries is built once from values().
 */
public enum FallbackOutcome {
    CANCELLED,
    NOT_SERVICE_ERROR,
    DIALOG_PENDING,
    RETRY_IN_APP,
    REPORT_IN_PANEL,
    LAUNCH_DIALOG,
    UNAVAILABLE;

    private static final r1.a_2 entries = w0.a_2.h(values());

    public static r1.a_2 getEntries() {
        return entries;
    }
}
