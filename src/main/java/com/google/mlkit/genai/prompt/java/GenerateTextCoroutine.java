/*
 * Adapts the suspending generateContent(prompt) call on a GenerativeModel to a ResultCompleter for
 * a plain string prompt. The provider supplies the model. invokeSuspend finishes in one pass when
 * the model returns directly. When the model returns COROUTINE_SUSPENDED, the runtime calls
 * invokeSuspend again with label 1 and the call's outcome. Results go to setResult and any
 * Exception to setException.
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
 * Sends the plain text prompt [text] to the model from [modelHolder] and feeds the result into
 * [completer].
 */
final class GenerateTextCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    final ResultCompleter completer;
    final String text;
    final GenerativeModelProvider modelHolder;
    Object savedCompleter;
    /**
     * 0 on entry and 1 once the model call is under way; it picks the branch in invokeSuspend.
     */
    int label;

    public GenerateTextCoroutine(ResultCompleter completer, GenerativeModelProvider generativeModelProvider, String prompt, Continuation continuation) {
        super(2, continuation);
        this.completer = completer;
        this.modelHolder = generativeModelProvider;
        this.text = prompt;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Makes a new instance per launch, starting at label 0 with the same completer, provider
        // and prompt.
        return new GenerateTextCoroutine(this.completer, this.modelHolder, this.text, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((GenerateTextCoroutine) create((LaunchScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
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
                ResultKt.throwOnFailure(result);
            } else {
                ResultCompleter pending = this.completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.modelHolder);
                String prompt = this.text;
                // Must come before the call: after a suspension this method is re-entered, and
                // only the field survives, not the local.
                this.savedCompleter = pending;
                this.label = 1;
                Object generateContent = model.generateContent(prompt, this);
                if (generateContent == suspended) {
                    return suspended;
                }
                result = generateContent;
                completer = pending;
            }
            completer.setResult(result);
            return Unit.INSTANCE;
        } catch (Exception e) {
            // Catches failures from the model call and from resumed results alike.
            this.completer.setException(e);
            return Unit.INSTANCE;
        }
    }
}
