package com.google.mlkit.genai.prompt.java;

import F1.u_2;

import com.google.mlkit.genai.prompt.Caches;

import k.h_2;

import kotlin.ResultKt;
import kotlin.Unit;

import o1.d;

import p1.a_2;

import q1.g_2;

import x1.p_2;

final class GetCachedContextCoroutine extends g_2 implements p_2 {
    // Completer kept across the suspension point, and the resume state.
    Object savedCompleter;
    int label;
    final String cacheName;
    final h_2 completer;
    final CachesProvider provider;

    public GetCachedContextCoroutine(h_2 completer, CachesProvider provider, String cacheName, d continuation) {
        super(continuation);
        this.completer = completer;
        this.provider = provider;
        this.cacheName = cacheName;
    }

    @Override
    public final d create(Object value, d continuation) {
        return new GetCachedContextCoroutine(this.completer, this.provider, this.cacheName, continuation);
    }

    @Override 
    public final Object invoke(Object scope, Object continuation) {
        return ((GetCachedContextCoroutine) create((u_2) scope, (d) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override 
    public final Object invokeSuspend(Object result) {
        h_2 activeCompleter;
        h_2 completer = this.completer;
        a_2 suspended = a_2.COROUTINE_SUSPENDED;
        int state = this.label;
        if (state == 0) {
            ResultKt.throwOnFailure(result);
        }
        try {
            if (state == 0) {
                activeCompleter = completer;
                Caches caches = CachesProvider.getCaches(this.provider);
                String name = this.cacheName;
                this.savedCompleter = activeCompleter;
                this.label = 1;
                result = caches.get(name, this);
                if (result == suspended) {
                    return suspended;
                }
            } else {
                activeCompleter = (h_2) this.savedCompleter;
                ResultKt.throwOnFailure(result);
            }
            activeCompleter.b(result);
        } catch (Exception e) {
            completer.c(e);
        }
        return Unit.INSTANCE;
    }
}
