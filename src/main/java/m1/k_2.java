package m1;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOf under the short name the release build gave it. */
public final class k_2 {
    private k_2() {}

    @SafeVarargs
    public static <T> List<T> G(T... elements) {
        return CollectionsKt.listOf(elements);
    }
}
