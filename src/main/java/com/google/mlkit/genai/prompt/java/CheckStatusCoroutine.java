/*
 * Bridges the model's suspend checkStatus call to a ResultCompleter, so the status or any
 * Exception is delivered through the completer. invokeSuspend is a two-step state machine: state 0
 * fetches the model and calls checkStatus, and if that suspends, a later resume re-enters in state
 * 1 with the result.
 */
package com.google.mlkit.genai.prompt.java;

import com.google.mlkit.genai.prompt.GenerativeModel;

import concurrent.ResultCompleter;

import coroutines.LaunchScope;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

final class CheckStatusCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Completer kept across the suspension point, and the resume state.
    Object savedCompleter;
    /**
     * 0 means not yet started; any other value takes the resume branch.
     */
    int label;
    final ResultCompleter completer;
    final GenerativeModelProvider modelProvider;

    public CheckStatusCoroutine(ResultCompleter completer, GenerativeModelProvider modelProvider, Continuation continuation) {
        super(2, continuation);
        this.completer = completer;
        this.modelProvider = modelProvider;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new CheckStatusCoroutine(this.completer, this.modelProvider, continuation);
    }

    @Override 
    public final Object invoke(Object scope, Object continuation) {
        return ((CheckStatusCoroutine) create((LaunchScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override 
    public final Object invokeSuspend(Object result) {
        ResultCompleter activeCompleter;
        ResultCompleter completer = this.completer;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        int state = this.label;
        if (state == 0) {
            // Outside the try, so a failed start result propagates rather than reaching the
            // completer.
            ResultKt.throwOnFailure(result);
        }
        try {
            if (state == 0) {
                activeCompleter = completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.modelProvider);
                this.savedCompleter = activeCompleter;
                // Set before the call, because checkStatus may suspend and later resume this
                // object with label 1.
                this.label = 1;
                result = model.checkStatus(this);
                if (result == suspended) {
                    return suspended;
                }
            } else {
                activeCompleter = (ResultCompleter) this.savedCompleter;
                // Inside the try, so a failure from checkStatus is routed to setException.
                ResultKt.throwOnFailure(result);
            }
            activeCompleter.setResult(result);
        } catch (Exception e) {
            // Only Exception is caught; other Throwables escape. this.completer is the same object
            // as savedCompleter here.
            completer.setException(e);
        }
        return Unit.INSTANCE;
    }
}
