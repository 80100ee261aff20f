package w0;

import kotlin.enums.EnumEntriesKt;

/**
 * Two classes the release build merged: Kotlin's enum entries factory (h), and the base of
 * WindowInsetsControllerCompat's implementations (p: light navigation bar icons, q: light status
 * bar icons).
 */
public abstract class a_2 {
    public static <E extends Enum<E>> r1.a_2<E> h(E[] values) {
        return new r1.a_2<>(EnumEntriesKt.enumEntries(values));
    }

    public abstract void p(boolean light);

    public abstract void q(boolean light);
}
