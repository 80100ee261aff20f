/*
 * Wraps the Caches of one GenerativeModel so that create, delete, get and list each return a
 * ResultFuture. All four go through the single LaunchScope that the provider owns. Each passes the
 * scope a factory for that call's coroutine and a constructor reference for a second object. Each
 * coroutine is given the provider itself, and the static getCaches reads the Caches back from a
 * provider.
 */
package com.google.mlkit.genai.prompt.java;

import com.google.mlkit.genai.prompt.Caches;
import com.google.mlkit.genai.prompt.CreateCachedContextRequest;
import com.google.mlkit.genai.prompt.GenerativeModel;

import coroutines.LaunchScope;

import futures.ResultFuture;

/** The futures form of one model's Caches: each call launches its coroutine and answers its future. */
public final class CachesProvider extends CachesFutures {
    /**
     * Taken once from the model at construction, so every later call works on this same Caches.
     */
    private final Caches caches;
    private final LaunchScope scope = new LaunchScope();

    public CachesProvider(GenerativeModel model) {
        this.caches = model.getCaches();
    }

    public static Caches getCaches(CachesProvider provider) {
        return provider.caches;
    }

    @Override
    public ResultFuture create(CreateCachedContextRequest request) {
        return scope.future(c -> new CreateCachedContextCoroutine(c, this, request, null), CompleteWithNullRunnableC::new);
    }

    @Override
    public ResultFuture delete(String name) {
        return scope.future(c -> new DeleteCachedContextCoroutine(c, this, name, null), CompleteWithNullRunnableF::new);
    }

    @Override
    public ResultFuture get(String name) {
        return scope.future(c -> new GetCachedContextCoroutine(c, this, name, null), CompleteWithNullRunnableG::new);
    }

    @Override
    public ResultFuture list() {
        return scope.future(c -> new ListCachedContextsCoroutine(c, this, null), CompleteWithNullRunnableH::new);
    }
}
