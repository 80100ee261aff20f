package m1;

import kotlin.collections.CollectionsKt;

/** Kotlin's collectionSizeOrDefault under the short name the release build gave it. */
public final class l_2 {
    private l_2() {}

    public static int H(Iterable<?> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
