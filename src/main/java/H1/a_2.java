package H1;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's string concatenation under the short name the release build gave it. */
public final class a_2 {
    private a_2() {}

    public static String j(String first, Object second) {
        return Intrinsics.stringPlus(first, second);
    }
}
