/*
 * Lists the cached contexts through Caches.list in a coroutine and sets the returned value on a
 * ResultCompleter, or its Exception if the listing fails. Only the completer and provider are
 * captured. The first pass makes the call; if it returns COROUTINE_SUSPENDED the method returns
 * that marker, and the later resume, with label 1, delivers the result.
 */
package com.google.mlkit.genai.prompt.java;

import com.google.mlkit.genai.prompt.Caches;

import concurrent.ResultCompleter;

import coroutines.LaunchScope;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

final class ListCachedContextsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Completer kept across the suspension point, and the resume state.
    Object savedCompleter;
    int label;
    final ResultCompleter completer;
    final CachesProvider provider;

    public ListCachedContextsCoroutine(ResultCompleter completer, CachesProvider provider, Continuation continuation) {
        super(2, continuation);
        this.completer = completer;
        this.provider = provider;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Copies completer and provider into a fresh instance; value is unused.
        return new ListCachedContextsCoroutine(this.completer, this.provider, continuation);
    }

    @Override 
    public final Object invoke(Object scope, Object continuation) {
        return ((ListCachedContextsCoroutine) create((LaunchScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override 
    public final Object invokeSuspend(Object result) {
        ResultCompleter activeCompleter;
        ResultCompleter completer = this.completer;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        int state = this.label;
        if (state == 0) {
            // A failed start result is thrown to the caller, not given to the completer.
            ResultKt.throwOnFailure(result);
        }
        try {
            if (state == 0) {
                activeCompleter = completer;
                Caches caches = CachesProvider.getCaches(this.provider);
                this.savedCompleter = activeCompleter;
                // Needed before list is called so a suspension resumes into the else branch.
                this.label = 1;
                result = caches.list(this);
                if (result == suspended) {
                    return suspended;
                }
            } else {
                activeCompleter = (ResultCompleter) this.savedCompleter;
                ResultKt.throwOnFailure(result);
            }
            activeCompleter.setResult(result);
        } catch (Exception e) {
            // Failures from getCaches, list or the resumed result all end here.
            completer.setException(e);
        }
        return Unit.INSTANCE;
    }
}
