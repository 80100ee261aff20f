package com.google.mlkit.genai.prompt.java;

import results.ResultChecks;

import coroutines.LaunchScope;

import com.google.mlkit.genai.prompt.GenerativeModel;

import concurrent.ResultCompleter;

import continuations.Resumable;

import core.EmptyResult;

import suspension.SuspendMarker;

import lambdas.SuspendingLambda;

import functions.BinaryFunction;

/**
 * Asks the model from $modelHolder for its base model name and completes $completer with it.
 */
final class GetBaseModelNameCoroutine extends SuspendingLambda implements BinaryFunction {
    final ResultCompleter $completer;
    final GenerativeModelProvider $modelHolder;
    Object L$0;
    /**
     * A value of 0 marks the first entry; 1 marks a resume after getBaseModelName suspended.
     */
    int label;

    public GetBaseModelNameCoroutine(ResultCompleter completer, GenerativeModelProvider generativeModelProvider, Resumable resumable) {
        super(resumable);
        this.$completer = completer;
        this.$modelHolder = generativeModelProvider;
    }

    @Override
    public final Resumable create(Object obj, Resumable resumable) {
        // Each launch gets a fresh copy with the same completer and holder.
        return new GetBaseModelNameCoroutine(this.$completer, this.$modelHolder, resumable);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((GetBaseModelNameCoroutine) create((LaunchScope) obj, (Resumable) obj2)).invokeSuspend(EmptyResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        SuspendMarker suspended = SuspendMarker.COROUTINE_SUSPENDED;
        ResultCompleter completer = this.$completer;
        // A failed start result is rethrown, not passed to the completer.
        if (this.label == 0) {
            ResultChecks.throwOnFailure(obj);
        }
        try {
            if (this.label != 0) {
                completer = (ResultCompleter) this.L$0;
                // On resume, a failed result is thrown inside the try, so the completer gets the
                // exception.
                ResultChecks.throwOnFailure(obj);
            } else {
                ResultCompleter pending = this.$completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.$modelHolder);
                // Saved ahead of the call, because a resumed run reads the completer from L$0.
                this.L$0 = pending;
                this.label = 1;
                Object baseModelName = model.getBaseModelName(this);
                if (baseModelName == suspended) {
                    return suspended;
                }
                obj = baseModelName;
                completer = pending;
            }
            completer.setResult(obj);
            return EmptyResult.INSTANCE;
        } catch (Exception e) {
            // Only Exception is caught; an Error leaves $completer incomplete.
            this.$completer.setException(e);
            return EmptyResult.INSTANCE;
        }
    }
}
