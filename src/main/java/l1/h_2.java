package l1;

import kotlin.Unit;

/** Kotlin's Unit under the short name the release build gave it. */
public final class h_2 {
    public static final Unit a = Unit.INSTANCE;

    private h_2() {}
}
