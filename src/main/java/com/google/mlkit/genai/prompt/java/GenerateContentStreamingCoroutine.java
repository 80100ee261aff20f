/*
 * Runs the streaming generateContent(request, callback) call on the model held by a
 * GenerativeModelProvider and reports the final value or failure to a ResultCompleter.
 * invokeSuspend is a two-state machine. At label 0 it fetches the model, stores the completer and
 * issues the call, returning COROUTINE_SUSPENDED upward if the model suspends. At label 1 the
 * runtime passes the call's outcome back in. Streamed pieces go to the callback; the completer
 * sees only the end result.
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
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerativeModel;

import concurrent.ResultCompleter;

/**
 * Streaming variant: the model gets [request] and [callback], and the final result still goes to
 * [completer].
 */
final class GenerateContentStreamingCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    final StreamingCallback callback;
    final ResultCompleter completer;
    final GenerateContentRequest request;
    final GenerativeModelProvider modelHolder;
    Object savedCompleter;
    /**
     * A resume marker set to 1 just before the model call. A later invokeSuspend therefore treats
     * its argument as that call's result.
     */
    int label;

    public GenerateContentStreamingCoroutine(ResultCompleter completer, GenerativeModelProvider generativeModelProvider, GenerateContentRequest generateContentRequest, StreamingCallback streamingCallback, Continuation continuation) {
        super(2, continuation);
        this.completer = completer;
        this.modelHolder = generativeModelProvider;
        this.request = generateContentRequest;
        this.callback = streamingCallback;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each launch gets its own instance starting at label 0. The four captured references are
        // reused as they are.
        return new GenerateContentStreamingCoroutine(this.completer, this.modelHolder, this.request, this.callback, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Creates the per-launch instance for this scope and continuation, then drives it once
        // with Unit.
        return ((GenerateContentStreamingCoroutine) create((LaunchScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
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
                // Turns a failed resume into an exception so it reaches setException below.
                ResultKt.throwOnFailure(result);
            } else {
                ResultCompleter pending = this.completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.modelHolder);
                GenerateContentRequest generateContentRequest = this.request;
                StreamingCallback streamingCallback = this.callback;
                // Saved first, since the resume path takes the completer from savedCompleter.
                this.savedCompleter = pending;
                this.label = 1;
                Object generateContent = model.generateContent(generateContentRequest, streamingCallback, this);
                if (generateContent == suspended) {
                    return suspended;
                }
                result = generateContent;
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
