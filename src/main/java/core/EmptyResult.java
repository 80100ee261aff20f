package core;

import kotlin.Unit;

/** The value a finished coroutine or init block returns: Kotlin's Unit. */
public final class EmptyResult {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private EmptyResult() {}
}
