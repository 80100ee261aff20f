package p1;

/** SuspendMarker under the short name the release build gave it; the one marker object. */
public final class a_2 implements suspension.SuspendMarker {
    public static final a_2 COROUTINE_SUSPENDED = new a_2();

    private a_2() {}
}
