package l1;

import kotlin.Pair;

/** Kotlin's Pair under the short name the release build gave it. */
public final class c_2<A, B> {
    public final Pair<A, B> pair;

    public c_2(A first, B second) {
        this.pair = new Pair<>(first, second);
    }
}
