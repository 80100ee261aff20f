package coroutines;

import F1.T;

import functions.BinaryFunction;

import futures.ResultFuture;

import java.util.function.Function;

import k.h_2;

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

    /**
     * Launches the coroutine that completes a new future through its completer; once the future is
     * done, ending (made for the launched task) runs.
     */
    public final ResultFuture future(Function<h_2, BinaryFunction> coroutine, Function<T, Runnable> ending) {
        final ResultFuture future = new ResultFuture();
        future.addListener(ending.apply(launch(coroutine.apply(new h_2(future)))));
        return future;
    }
}
