package com.google.mlkit.genai.prompt.java;

import results.ResultChecks;

import coroutines.LaunchScope;

import com.google.mlkit.genai.common.StreamingCallback;
import com.google.mlkit.genai.prompt.GenerativeModel;

import concurrent.ResultCompleter;

import continuations.Resumable;

import core.EmptyResult;

import suspension.SuspendMarker;

import lambdas.SuspendingLambda;

import functions.BinaryFunction;

/**
 * Streams the text prompt $text through $callback, then completes $completer with the final
 * result.
 */
final class GenerateTextStreamingCoroutine extends SuspendingLambda implements BinaryFunction {
    final StreamingCallback $callback;
    final ResultCompleter $completer;
    final String $text;
    final GenerativeModelProvider $modelHolder;
    Object L$0;
    /**
     * A value of 0 means the first entry; 1 means this run is resuming after suspension.
     */
    int label;

    public GenerateTextStreamingCoroutine(ResultCompleter completer, GenerativeModelProvider generativeModelProvider, String str, StreamingCallback streamingCallback, Resumable resumable) {
        super(resumable);
        this.$completer = completer;
        this.$modelHolder = generativeModelProvider;
        this.$text = str;
        this.$callback = streamingCallback;
    }

    @Override
    public final Resumable create(Object obj, Resumable resumable) {
        // Each launch gets a fresh copy sharing completer, holder, text and callback.
        return new GenerateTextStreamingCoroutine(this.$completer, this.$modelHolder, this.$text, this.$callback, resumable);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((GenerateTextStreamingCoroutine) create((LaunchScope) obj, (Resumable) obj2)).invokeSuspend(EmptyResult.INSTANCE);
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
                // On resume, a failed result is thrown inside the try and reaches the completer.
                ResultChecks.throwOnFailure(obj);
            } else {
                ResultCompleter pending = this.$completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.$modelHolder);
                String str = this.$text;
                // Passed straight to the model; partial output goes there, not to $completer.
                StreamingCallback streamingCallback = this.$callback;
                // Stored before suspending so that the resume path can recover the completer.
                this.L$0 = pending;
                this.label = 1;
                Object generateContent = model.generateContent(str, streamingCallback, this);
                if (generateContent == suspended) {
                    return suspended;
                }
                obj = generateContent;
                completer = pending;
            }
            completer.setResult(obj);
            return EmptyResult.INSTANCE;
        } catch (Exception e) {
            // Only Exception is caught; an Error skips $completer.
            this.$completer.setException(e);
            return EmptyResult.INSTANCE;
        }
    }
}
