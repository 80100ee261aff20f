/*
 * Wraps one GenerativeModel so that status checks, generation and the base model name each return
 * a ResultFuture. Every method goes through the single LaunchScope that the provider owns. Each
 * passes the scope a factory for its coroutine and a constructor reference for a second object.
 * Each coroutine is handed the provider, from which the static getModel returns the model.
 * generateContent has four overloads: a full request or plain text, each with or without a
 * StreamingCallback.
 */
package com.google.mlkit.genai.prompt.java;

import com.google.mlkit.genai.common.StreamingCallback;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerativeModel;

import coroutines.LaunchScope;

import futures.ResultFuture;

/** The futures form of a GenerativeModel: each call launches its coroutine and answers its future. */
public final class GenerativeModelProvider {
    /**
     * Fixed at construction; every coroutine launched here works on this one model.
     */
    private final GenerativeModel model;
    private final LaunchScope scope = new LaunchScope();

    public GenerativeModelProvider(GenerativeModel model) {
        this.model = model;
    }

    public static GenerativeModel getModel(GenerativeModelProvider provider) {
        return provider.model;
    }

    public ResultFuture checkStatus() {
        return scope.future(c -> new CheckStatusCoroutine(c, this, null), NullCompletionRunnable::new);
    }

    public ResultFuture generateContent(GenerateContentRequest request) {
        return scope.future(c -> new GenerateContentCoroutine(c, this, request, null), NullCompletionRunnable2::new);
    }

    /**
     * The callback is passed to the coroutine together with the request, and the returned future
     * is a separate object from it.
     */
    public ResultFuture generateContent(GenerateContentRequest request, StreamingCallback callback) {
        return scope.future(
                c -> new GenerateContentStreamingCoroutine(c, this, request, callback, null), NullCompletionRunnable3::new);
    }

    /**
     * The text form builds no GenerateContentRequest here; the text goes to its own coroutine as
     * it is.
     */
    public ResultFuture generateContent(String text) {
        return scope.future(c -> new GenerateTextCoroutine(c, this, text, null), NullCompletionRunnable4::new);
    }

    public ResultFuture generateContent(String text, StreamingCallback callback) {
        return scope.future(
                c -> new GenerateTextStreamingCoroutine(c, this, text, callback, null), NullCompletionRunnable5::new);
    }

    public ResultFuture getBaseModelName() {
        return scope.future(c -> new GetBaseModelNameCoroutine(c, this, null), NullCompletionRunnable6::new);
    }
}
