package coroutines;

import concurrent.ResultCompleter;

import futures.ResultFuture;

import java.util.function.Function;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;

/**
 * Launches coroutine objects on the calling thread: invoke(scope, completion) runs the coroutine
 * up to its first suspension; a coroutine that finishes at once ends its task with its value.
 */
public class LaunchScope {
    public final Task launch(Function2 coroutine) {
        final Task task = new Task();
        final Object value = coroutine.invoke(this, task);
        if (value != CoroutineSingletons.COROUTINE_SUSPENDED) {
            task.complete(value);
        }
        return task;
    }

    /**
     * Launches the coroutine that completes a new future through its completer; once the future is
     * done, ending (made for the launched task) runs.
     */
    public final ResultFuture future(Function<ResultCompleter, Function2> coroutine, Function<Task, Runnable> ending) {
        final ResultFuture future = new ResultFuture();
        future.addListener(ending.apply(launch(coroutine.apply(new ResultCompleter(future)))));
        return future;
    }
}
