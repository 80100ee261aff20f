package coroutines;

/** The handle of a launched coroutine: completed once, by its end or by cancelling it. */
public class Task {
    private boolean completed;

    /** Ends the task with value; answers false when it had already ended. */
    public final synchronized boolean complete(Object value) {
        if (completed) {
            return false;
        }
        completed = true;
        return true;
    }
}
