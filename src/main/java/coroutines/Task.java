package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * The handle of a launched coroutine, and its completion: completed once, by its end or by
 * cancelling it.
 */
public class Task implements Continuation<Object> {
    private boolean completed;

    /** Ends the task with value; answers false when it had already ended. */
    public final synchronized boolean complete(Object value) {
        if (completed) {
            return false;
        }
        completed = true;
        return true;
    }

    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public void resumeWith(Object result) {
        complete(result);
    }
}
