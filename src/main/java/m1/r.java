package m1;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's empty list under the short name the release build gave it. */
public final class r {
    @SuppressWarnings("rawtypes")
    public static final List b = CollectionsKt.emptyList();

    private r() {}
}
