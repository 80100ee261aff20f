package com.google.mlkit.genai.prompt.java;

import results.ResultChecks;

import coroutines.LaunchScope;

import com.google.mlkit.genai.common.StreamingCallback;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerativeModel;

import concurrent.ResultCompleter;

import continuations.Resumable;

import core.EmptyResult;

import suspension.SuspendMarker;

import lambdas.SuspendingLambda;

import functions.BinaryFunction;

/**
 * Streaming variant: the model gets $request and $callback, and the final result still goes to
 * $completer.
 */
final class GenerateContentStreamingCoroutine extends SuspendingLambda implements BinaryFunction {
    final StreamingCallback $callback;
    final ResultCompleter $completer;
    final GenerateContentRequest $request;
    final GenerativeModelProvider $modelHolder;
    Object L$0;
    /**
     * A value of 0 means the call has not been issued; 1 means this is a resume.
     */
    int label;

    public GenerateContentStreamingCoroutine(ResultCompleter completer, GenerativeModelProvider generativeModelProvider, GenerateContentRequest generateContentRequest, StreamingCallback streamingCallback, Resumable resumable) {
        super(resumable);
        this.$completer = completer;
        this.$modelHolder = generativeModelProvider;
        this.$request = generateContentRequest;
        this.$callback = streamingCallback;
    }

    @Override
    public final Resumable create(Object obj, Resumable resumable) {
        // Each launch copies completer, holder, request and callback into a fresh instance.
        return new GenerateContentStreamingCoroutine(this.$completer, this.$modelHolder, this.$request, this.$callback, resumable);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((GenerateContentStreamingCoroutine) create((LaunchScope) obj, (Resumable) obj2)).invokeSuspend(EmptyResult.INSTANCE);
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
                // On resume, a failed result is thrown inside the try and ends up in the
                // completer.
                ResultChecks.throwOnFailure(obj);
            } else {
                ResultCompleter pending = this.$completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.$modelHolder);
                GenerateContentRequest generateContentRequest = this.$request;
                // The callback is handed to the model unchanged; this class never invokes it
                // itself.
                StreamingCallback streamingCallback = this.$callback;
                // Saved first, since the resume path takes the completer from L$0.
                this.L$0 = pending;
                this.label = 1;
                Object generateContent = model.generateContent(generateContentRequest, streamingCallback, this);
                if (generateContent == suspended) {
                    return suspended;
                }
                obj = generateContent;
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
