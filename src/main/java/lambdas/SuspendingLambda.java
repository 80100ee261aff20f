package lambdas;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * The base of the coroutine classes: create makes a fresh copy bound to a completion,
 * invokeSuspend runs the state machine, and resuming after a suspension runs it again and then
 * resumes the completion with its value or failure.
 */
public abstract class SuspendingLambda implements Continuation {
    private final Continuation completion;

    public SuspendingLambda(Continuation completion) {
        this.completion = completion;
    }

    public abstract Continuation create(Object value, Continuation completion);

    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineContext getContext() {
        return completion == null ? EmptyCoroutineContext.INSTANCE : completion.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
            if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
                return;
            }
        } catch (Throwable failure) {
            outcome = ResultKt.createFailure(failure);
        }
        if (completion != null) {
            completion.resumeWith(outcome);
        }
    }
}
