/*
 * A no-op initializer for a GenerationConfig builder. It checks that the builder is non-null,
 * leaves it unchanged and returns Unit.
 */
package com.google.mlkit.genai.prompt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyGenerationConfigInit implements Function1 {
    @Override
    public final Object invoke(Object builder) {
        Intrinsics.checkNotNullParameter((GenerationConfig.Builder) builder, "$this$generationConfig");
        return Unit.INSTANCE;
    }
}
