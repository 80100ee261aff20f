package y0;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Kotlin's listOf(element) and appendElement under the short name the release build gave them. */
public final class e_2 {
    private e_2() {}

    public static <T> List<T> t(T element) {
        return CollectionsKt.listOf(element);
    }

    public static <T> void b(Appendable appendable, T element, Function1<? super T, ? extends CharSequence> transform) {
        StringsKt.appendElement(appendable, element, transform);
    }
}
