package com.google.mlkit.genai.prompt.java;

import F1.T;
import F1.u_2;

import com.google.mlkit.genai.common.StreamingCallback;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerativeModel;

import futures.ResultFuture;

import k.h_2;

/** The futures form of a GenerativeModel: each call launches its coroutine and answers its future. */
public final class GenerativeModelProvider {
    private final GenerativeModel model;
    private final u_2 scope = new u_2();

    public GenerativeModelProvider(GenerativeModel model) {
        this.model = model;
    }

    public static GenerativeModel getModel(GenerativeModelProvider provider) {
        return provider.model;
    }

    public ResultFuture checkStatus() {
        final ResultFuture future = new ResultFuture();
        final T task = scope.launch(new CheckStatusCoroutine(new h_2(future), this, null));
        future.addListener(new NullCompletionRunnable(task));
        return future;
    }

    public ResultFuture generateContent(GenerateContentRequest request) {
        final ResultFuture future = new ResultFuture();
        final T task = scope.launch(new GenerateContentCoroutine(new h_2(future), this, request, null));
        future.addListener(new NullCompletionRunnable2(task));
        return future;
    }

    public ResultFuture generateContent(GenerateContentRequest request, StreamingCallback callback) {
        final ResultFuture future = new ResultFuture();
        final T task =
                scope.launch(new GenerateContentStreamingCoroutine(new h_2(future), this, request, callback, null));
        future.addListener(new NullCompletionRunnable3(task));
        return future;
    }

    public ResultFuture generateContent(String text) {
        final ResultFuture future = new ResultFuture();
        final T task = scope.launch(new GenerateTextCoroutine(new h_2(future), this, text, null));
        future.addListener(new NullCompletionRunnable4(task));
        return future;
    }

    public ResultFuture generateContent(String text, StreamingCallback callback) {
        final ResultFuture future = new ResultFuture();
        final T task = scope.launch(new GenerateTextStreamingCoroutine(new h_2(future), this, text, callback, null));
        future.addListener(new NullCompletionRunnable5(task));
        return future;
    }

    public ResultFuture getBaseModelName() {
        final ResultFuture future = new ResultFuture();
        final T task = scope.launch(new GetBaseModelNameCoroutine(new h_2(future), this, null));
        future.addListener(new NullCompletionRunnable6(task));
        return future;
    }
}
