package com.google.mlkit.genai.prompt.java;

import futures.ResultFuture;

import com.google.mlkit.genai.prompt.CreateCachedContextRequest;
import com.google.mlkit.genai.prompt.GenerativeModel;

import intrinsics.Checks;
import intrinsics.ConstructorMarker;

/**
 * Future-returning cache operations bound to one GenerativeModel; obtain instances through from.
 */
public abstract class CachesFutures {
    public static final Companion Companion = new Companion((ConstructorMarker) null);

    public static final CachesFutures from(GenerativeModel model) {
        return Companion.from(model);
    }

    public static final class Companion {
        // Never used; the instance is built through the marker constructor.
        private Companion() {
            throw null;
        }

        /**
         * The marker is ignored; the static Companion field passes null.
         */
        public Companion(ConstructorMarker marker) {
        }

        /**
         * Rejects a null model; each call wraps it in a new CachesProvider.
         */
        public final CachesFutures from(GenerativeModel generativeModel) {
            Checks.checkParameterNotNull(generativeModel, "generativeModel");
            return new CachesProvider(generativeModel);
        }
    }

    public abstract ResultFuture create(CreateCachedContextRequest createCachedContextRequest);

    public abstract ResultFuture delete(String str);

    public abstract ResultFuture get(String str);

    public abstract ResultFuture list();
}
