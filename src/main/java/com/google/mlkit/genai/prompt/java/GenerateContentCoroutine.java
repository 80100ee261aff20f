package com.google.mlkit.genai.prompt.java;

import results.ResultChecks;

import coroutines.LaunchScope;

import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerativeModel;

import concurrent.ResultCompleter;

import continuations.Resumable;

import core.EmptyResult;

import suspension.SuspendMarker;

import lambdas.SuspendingLambda;

import functions.BinaryFunction;

/**
 * Runs one generateContent call with $request on the model from $modelHolder and routes the
 * outcome into $completer.
 */
final class GenerateContentCoroutine extends SuspendingLambda implements BinaryFunction {
    final ResultCompleter $completer;
    final GenerateContentRequest $request;
    final GenerativeModelProvider $modelHolder;
    Object L$0;
    /**
     * The value 0 means the call has not been issued, and 1 means it has and this is a resume.
     */
    int label;

    public GenerateContentCoroutine(ResultCompleter completer, GenerativeModelProvider generativeModelProvider, GenerateContentRequest generateContentRequest, Resumable resumable) {
        super(resumable);
        this.$completer = completer;
        this.$modelHolder = generativeModelProvider;
        this.$request = generateContentRequest;
    }

    @Override
    public final Resumable create(Object obj, Resumable resumable) {
        // Each launch gets a fresh copy that shares the same completer, holder and request.
        return new GenerateContentCoroutine(this.$completer, this.$modelHolder, this.$request, resumable);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((GenerateContentCoroutine) create((LaunchScope) obj, (Resumable) obj2)).invokeSuspend(EmptyResult.INSTANCE);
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
                // On resume, a failed result is thrown inside the try, so it reaches the completer
                // as an exception.
                ResultChecks.throwOnFailure(obj);
            } else {
                ResultCompleter pending = this.$completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.$modelHolder);
                GenerateContentRequest generateContentRequest = this.$request;
                // Stored before suspending, because the resume path reads the completer back from
                // L$0.
                this.L$0 = pending;
                this.label = 1;
                Object generateContent = model.generateContent(generateContentRequest, this);
                // When suspended, the result arrives later through invokeSuspend with label 1.
                if (generateContent == suspended) {
                    return suspended;
                }
                obj = generateContent;
                completer = pending;
            }
            completer.setResult(obj);
            return EmptyResult.INSTANCE;
        } catch (Exception e) {
            this.$completer.setException(e);
            return EmptyResult.INSTANCE;
        }
    }
}
