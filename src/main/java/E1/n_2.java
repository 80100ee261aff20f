package E1;

import kotlin.text.StringsKt;

/** Kotlin's string functions under the short name the release build gave them. */
public final class n_2 {
    private n_2() {}

    public static boolean L(CharSequence value) {
        return StringsKt.isBlank(value);
    }

    public static boolean G(String value, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(value, suffix, ignoreCase);
    }
}
