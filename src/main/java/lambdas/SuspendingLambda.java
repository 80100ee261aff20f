package lambdas;

import continuations.Resumable;

import kotlin.ResultKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import suspension.SuspendMarker;

/**
 * The base of the coroutine classes: create makes a fresh copy bound to a completion,
 * invokeSuspend runs the state machine, and resuming after a suspension runs it again and then
 * resumes the completion with its value or failure.
 */
public abstract class SuspendingLambda implements Resumable {
    private final Resumable completion;

    public SuspendingLambda(Resumable completion) {
        this.completion = completion;
    }

    public abstract Resumable create(Object value, Resumable completion);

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
            if (outcome == SuspendMarker.COROUTINE_SUSPENDED) {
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
