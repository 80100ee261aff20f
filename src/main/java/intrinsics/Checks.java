package intrinsics;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's parameter and equality checks. */
public final class Checks {
    private Checks() {}

    public static void checkParameterNotNull(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
