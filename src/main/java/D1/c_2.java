package D1;

import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Kotlin's sequence functions under the short name the release build gave them. */
public final class c_2 {
    private c_2() {}

    public static <T> Sequence<T> F(Iterator<? extends T> iterator) {
        return SequencesKt.asSequence(iterator);
    }

    public static <T> List<T> G(Sequence<? extends T> sequence) {
        return SequencesKt.toList(sequence);
    }
}
