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
 * Sends the plain text prompt $text to the model from $modelHolder and feeds the result into
 * $completer.
 */
final class GenerateTextCoroutine extends SuspendingLambda implements BinaryFunction {
    final ResultCompleter $completer;
    final String $text;
    final GenerativeModelProvider $modelHolder;
    Object L$0;
    /**
     * A value of 0 marks the first entry; 1 marks a resume after suspension.
     */
    int label;

    public GenerateTextCoroutine(ResultCompleter completer, GenerativeModelProvider generativeModelProvider, String str, Resumable resumable) {
        super(resumable);
        this.$completer = completer;
        this.$modelHolder = generativeModelProvider;
        this.$text = str;
    }

    @Override
    public final Resumable create(Object obj, Resumable resumable) {
        // Each launch gets a fresh copy with the same completer, holder and text.
        return new GenerateTextCoroutine(this.$completer, this.$modelHolder, this.$text, resumable);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((GenerateTextCoroutine) create((LaunchScope) obj, (Resumable) obj2)).invokeSuspend(EmptyResult.INSTANCE);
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
                // On resume, a failure is thrown inside the try, so the completer receives it.
                ResultChecks.throwOnFailure(obj);
            } else {
                ResultCompleter pending = this.$completer;
                GenerativeModel model = GenerativeModelProvider.getModel(this.$modelHolder);
                String str = this.$text;
                // Must be set before the call, because a resumed run reads the completer from
                // here.
                this.L$0 = pending;
                this.label = 1;
                Object generateContent = model.generateContent(str, this);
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
