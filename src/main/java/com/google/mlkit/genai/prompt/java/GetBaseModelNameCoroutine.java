/*
 * Fetches the base model name from the model held by a GenerativeModelProvider and delivers the
 * name, or the failure, to a ResultCompleter. invokeSuspend has two states. Label 0 calls
 * getBaseModelName and passes COROUTINE_SUSPENDED up if the call suspends. Label 1 handles the
 * value the runtime passes back on resume. A name returned without suspending is set in the same
 * pass.
 */
package com.google.mlkit.genai.prompt.java;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import coroutines.LaunchScope;

import com.google.mlkit.genai.prompt.GenerativeModel;

import concurrent.ResultCompleter;

/**
 * Asks the model from [modelHolder] for its base model name and completes [completer] with it.
 */
final class GetBaseModelNameCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    final ResultCompleter completer;
    final GenerativeModelProvider modelHolder;
    Object savedCompleter;
    /**
     * 0 before getBaseModelName is called and 1 after; a re-entry with 1 takes the resume branch.
     */
    int label;

    public GetBaseModelNameCoroutine(ResultCompleter completer, GenerativeModelProvider generativeModelProvider, Continuation continuation) {
        super(2, continuation);
        this.completer = completer;
        this.modelHolder = generativeModelProvider;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Builds the per-launch instance at label 0, reusing the completer and provider.
        return new GetBaseModelNameCoroutine(this.completer, this.modelHolder, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Casts the scope to LaunchScope and runs the fresh instance once with Unit as its start
        // result.
        return ((GetBaseModelNameCoroutine) create((LaunchScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultCompleter completer = this.completer;
        // A failed start result is rethrown, not passed to the completer.
        if (this.label == 0) {
            ResultKt.throwOnFailure(result);
        }
        try {
            if (this.label != 0) {
                completer = (ResultCompleter) this.savedCompleter;
                // A failed name lookup surfaces here on resume and lands in setException.
                ResultKt.throwOnFailure(result);
            } else {
                ResultCompleter pending = this.completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.modelHolder);
                // Saved ahead of the call, because a resumed run reads the completer from savedCompleter.
                this.savedCompleter = pending;
                this.label = 1;
                Object baseModelName = model.getBaseModelName(this);
                if (baseModelName == suspended) {
                    return suspended;
                }
                result = baseModelName;
                completer = pending;
            }
            completer.setResult(result);
            return Unit.INSTANCE;
        } catch (Exception e) {
            // Only Exception is caught; an Error leaves completer incomplete.
            this.completer.setException(e);
            return Unit.INSTANCE;
        }
    }
}
