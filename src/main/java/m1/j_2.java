package m1;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's collection functions under the short name the release build gave them. */
public final class j_2 {
    private j_2() {}

    /** joinToString; a null prefix or postfix is the empty default, as the mask says. */
    public static <T> String L(
            Iterable<? extends T> iterable,
            CharSequence separator,
            CharSequence prefix,
            CharSequence postfix,
            Function1<? super T, ? extends CharSequence> transform,
            int mask) {
        return CollectionsKt.joinToString(
                iterable, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", transform);
    }

    public static <T> List<T> O(int n, Iterable<? extends T> iterable) {
        return CollectionsKt.take(iterable, n);
    }

    public static <T> T K(List<? extends T> list) {
        return CollectionsKt.firstOrNull(list);
    }
}
