package B0;

import java.io.Closeable;

import kotlin.ResultKt;
import kotlin.io.CloseableKt;

/** Kotlin's closeFinally and Result helpers under the short name the release build gave them. */
public final class q_2 {
    private q_2() {}

    public static void b(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static Object g(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    public static void t(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
