package k;

import futures.ResultFuture;

/** ResultCompleter under the short name the release build gave it. */
public class h_2 extends concurrent.ResultCompleter {
    public h_2(ResultFuture future) {
        super(future);
    }

    public final void b(Object value) {
        setResult(value);
    }

    public final void c(Throwable failure) {
        setException(failure);
    }
}
