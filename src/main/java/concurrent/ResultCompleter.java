package concurrent;

import futures.ResultFuture;

/** Completes one ResultFuture with a coroutine's value or exception. */
public class ResultCompleter {
    private final ResultFuture future;

    public ResultCompleter(ResultFuture future) {
        this.future = future;
    }

    public final void setResult(Object value) {
        future.complete(value);
    }

    public final void setException(Throwable failure) {
        future.completeExceptionally(failure);
    }
}
