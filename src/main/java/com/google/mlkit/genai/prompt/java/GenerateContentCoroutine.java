/*
 * Bridges the suspending generateContent(request) call to a ResultCompleter as a two-state
 * coroutine keyed by label. On the first pass it gets the model from the provider, saves the
 * completer, sets label to 1 and calls the model. A direct return completes at once;
 * COROUTINE_SUSPENDED is passed up, and the runtime later re-enters invokeSuspend with label 1 and
 * the outcome. An Exception from either path ends in setException.
 */
package com.google.mlkit.genai.prompt.java;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import coroutines.LaunchScope;

import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerativeModel;

import concurrent.ResultCompleter;

/**
 * Runs one generateContent call with [request] on the model from [modelHolder] and routes the
 * outcome into [completer].
 */
final class GenerateContentCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    final ResultCompleter completer;
    final GenerateContentRequest request;
    final GenerativeModelProvider modelHolder;
    Object savedCompleter;
    /**
     * Stays 0 until the model call has been issued, then becomes 1. invokeSuspend uses it to
     * choose between starting the call and handling its resumed result.
     */
    int label;

    public GenerateContentCoroutine(ResultCompleter completer, GenerativeModelProvider generativeModelProvider, GenerateContentRequest generateContentRequest, Continuation continuation) {
        super(2, continuation);
        this.completer = completer;
        this.modelHolder = generativeModelProvider;
        this.request = generateContentRequest;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Starts a fresh instance at label 0 with the same completer, provider and request, bound
        // to the new continuation. The value argument is ignored.
        return new GenerateContentCoroutine(this.completer, this.modelHolder, this.request, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // A scope that is not a LaunchScope fails the cast. The fresh instance is run with Unit as
        // its starting result.
        return ((GenerateContentCoroutine) create((LaunchScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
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
                // A failed resumed result is thrown here so the catch below hands it to the
                // completer.
                ResultKt.throwOnFailure(result);
            } else {
                ResultCompleter pending = this.completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.modelHolder);
                GenerateContentRequest generateContentRequest = this.request;
                // Stored before suspending, because the resume path reads the completer back from
                // savedCompleter.
                this.savedCompleter = pending;
                this.label = 1;
                Object generateContent = model.generateContent(generateContentRequest, this);
                if (generateContent == suspended) {
                    return suspended;
                }
                result = generateContent;
                completer = pending;
            }
            completer.setResult(result);
            return Unit.INSTANCE;
        } catch (Exception e) {
            this.completer.setException(e);
            return Unit.INSTANCE;
        }
    }
}
