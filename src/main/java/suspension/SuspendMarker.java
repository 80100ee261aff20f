package suspension;

/** What a suspend function returns when it suspends instead of answering at once. */
public interface SuspendMarker {
    SuspendMarker COROUTINE_SUSPENDED = p1.a_2.COROUTINE_SUSPENDED;
}
