package results;

import kotlin.ResultKt;

public final class ResultChecks {
    private ResultChecks() {}

    /** Throws the exception that a failed Kotlin Result carries; any other value passes. */
    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
