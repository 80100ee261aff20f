/*
 * Streams a string prompt through the model held by a GenerativeModelProvider and completes a
 * ResultCompleter with the final value. invokeSuspend is a label-driven state machine. At 0 it
 * issues generateContent(prompt, callback) and returns COROUTINE_SUSPENDED if the model suspends;
 * at 1 the runtime re-enters it with the outcome. A value returned without suspending is set on
 * the completer in the same pass. An Exception from either path goes to setException.
 */
package com.google.mlkit.genai.prompt.java;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import coroutines.LaunchScope;

import com.google.mlkit.genai.common.StreamingCallback;
import com.google.mlkit.genai.prompt.GenerativeModel;

import concurrent.ResultCompleter;

/**
 * Streams the text prompt [text] through [callback], then completes [completer] with the final
 * result.
 */
final class GenerateTextStreamingCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    final StreamingCallback callback;
    final ResultCompleter completer;
    final String text;
    final GenerativeModelProvider modelHolder;
    Object savedCompleter;
    /**
     * Starts at 0 and becomes 1 right before the model call, so re-entry is read as a resume.
     */
    int label;

    public GenerateTextStreamingCoroutine(ResultCompleter completer, GenerativeModelProvider generativeModelProvider, String prompt, StreamingCallback streamingCallback, Continuation continuation) {
        super(2, continuation);
        this.completer = completer;
        this.modelHolder = generativeModelProvider;
        this.text = prompt;
        this.callback = streamingCallback;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // A fresh instance per launch, so label and savedCompleter start clean while completer,
        // provider, prompt and callback are reused.
        return new GenerateTextStreamingCoroutine(this.completer, this.modelHolder, this.text, this.callback, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Wrong scope or continuation types fail the casts. The new instance runs with Unit as
        // input.
        return ((GenerateTextStreamingCoroutine) create((LaunchScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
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
                // A failed resumed result is rethrown here and routed to setException.
                ResultKt.throwOnFailure(result);
            } else {
                ResultCompleter pending = this.completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.modelHolder);
                String prompt = this.text;
                // Passed straight to the model; partial output goes there, not to completer.
                StreamingCallback streamingCallback = this.callback;
                // Kept in a field because the local completer is lost when the method returns
                // suspended.
                this.savedCompleter = pending;
                this.label = 1;
                Object generateContent = model.generateContent(prompt, streamingCallback, this);
                if (generateContent == suspended) {
                    return suspended;
                }
                result = generateContent;
                completer = pending;
            }
            completer.setResult(result);
            return Unit.INSTANCE;
        } catch (Exception e) {
            // Only Exception is caught; an Error skips completer.
            this.completer.setException(e);
            return Unit.INSTANCE;
        }
    }
}
