/*
 * Abstract, future-returning API over the cached contexts of a GenerativeModel. from, on the class
 * or on its Companion, wraps a non-null model in a CachesProvider. Callers then use create,
 * delete, get and list, each returning a ResultFuture.
 */
package com.google.mlkit.genai.prompt.java;

import futures.ResultFuture;

import com.google.mlkit.genai.prompt.CreateCachedContextRequest;
import com.google.mlkit.genai.prompt.GenerativeModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class CachesFutures {
    /**
     * Created through the marker constructor because the private no-argument one throws.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    /**
     * A static shortcut that delegates to Companion.from, so the null check on the model happens
     * there.
     */
    public static final CachesFutures from(GenerativeModel model) {
        return Companion.from(model);
    }

    public static final class Companion {
        // Never used; the instance is built through the marker constructor.
        private Companion() {
            throw null;
        }

        public Companion(DefaultConstructorMarker marker) {
        }

        public final CachesFutures from(GenerativeModel generativeModel) {
            Intrinsics.checkNotNullParameter(generativeModel, "generativeModel");
            return new CachesProvider(generativeModel);
        }
    }

    public abstract ResultFuture create(CreateCachedContextRequest createCachedContextRequest);

    public abstract ResultFuture delete(String name);

    public abstract ResultFuture get(String name);

    public abstract ResultFuture list();
}
