package com.google.mlkit.genai.prompt.java;

import F1.T;
import F1.u_2;

import com.google.mlkit.genai.prompt.Caches;
import com.google.mlkit.genai.prompt.CreateCachedContextRequest;
import com.google.mlkit.genai.prompt.GenerativeModel;

import futures.ResultFuture;

import k.h_2;

/** The futures form of one model's Caches: each call launches its coroutine and answers its future. */
public final class CachesProvider extends CachesFutures {
    private final Caches caches;
    private final u_2 scope = new u_2();

    public CachesProvider(GenerativeModel model) {
        this.caches = model.getCaches();
    }

    public static Caches getCaches(CachesProvider provider) {
        return provider.caches;
    }

    @Override
    public ResultFuture create(CreateCachedContextRequest request) {
        final ResultFuture future = new ResultFuture();
        final T task = scope.launch(new CreateCachedContextCoroutine(new h_2(future), this, request, null));
        future.addListener(new CompleteWithNullRunnableC(task));
        return future;
    }

    @Override
    public ResultFuture delete(String name) {
        final ResultFuture future = new ResultFuture();
        final T task = scope.launch(new DeleteCachedContextCoroutine(new h_2(future), this, name, null));
        future.addListener(new CompleteWithNullRunnableF(task));
        return future;
    }

    @Override
    public ResultFuture get(String name) {
        final ResultFuture future = new ResultFuture();
        final T task = scope.launch(new GetCachedContextCoroutine(new h_2(future), this, name, null));
        future.addListener(new CompleteWithNullRunnableG(task));
        return future;
    }

    @Override
    public ResultFuture list() {
        final ResultFuture future = new ResultFuture();
        final T task = scope.launch(new ListCachedContextsCoroutine(new h_2(future), this, null));
        future.addListener(new CompleteWithNullRunnableH(task));
        return future;
    }
}
