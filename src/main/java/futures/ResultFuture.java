package futures;

import java.util.concurrent.CompletableFuture;

/** What the futures calls return: completed by a ResultCompleter with a value or a failure. */
public class ResultFuture extends CompletableFuture<Object> {
    /** Runs listener once this future is done, whether it succeeded, failed or was cancelled. */
    public void addListener(Runnable listener) {
        whenComplete((value, failure) -> listener.run());
    }
}
