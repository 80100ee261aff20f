package F1;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/** Task under the short name the release build gave it; also the launched coroutine's completion. */
public final class T extends coroutines.Task implements o1.d {
    public void a(Object value) {
        complete(value);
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
