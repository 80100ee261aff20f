package coroutines;

import F1.T;

import functions.BinaryFunction;

import suspension.SuspendMarker;

/**
 * Launches coroutine objects on the calling thread: invoke(scope, completion) runs the coroutine
 * up to its first suspension; a coroutine that finishes at once ends its task with its value.
 */
public class LaunchScope {
    public final T launch(BinaryFunction coroutine) {
        final T task = new T();
        final Object value = coroutine.invoke(this, task);
        if (value != SuspendMarker.COROUTINE_SUSPENDED) {
            task.complete(value);
        }
        return task;
    }
}
