package m1;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import l1.c_2;

/** Kotlin's map functions under the short name the release build gave them. */
public final class u_2 {
    private u_2() {}

    /** mapOf: the entries keep their order. */
    @SafeVarargs
    public static <K, V> Map<K, V> H(c_2<? extends K, ? extends V>... pairs) {
        return MapsKt.mapOf(pairsOf(pairs));
    }

    public static int F(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static <K, V> void I(Map<? super K, ? super V> map, c_2<? extends K, ? extends V>[] pairs) {
        MapsKt.putAll(map, pairsOf(pairs));
    }

    @SuppressWarnings("unchecked")
    private static <K, V> Pair<K, V>[] pairsOf(c_2<? extends K, ? extends V>[] pairs) {
        final Pair<K, V>[] out = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            out[i] = (Pair<K, V>) pairs[i].pair;
        }
        return out;
    }
}
