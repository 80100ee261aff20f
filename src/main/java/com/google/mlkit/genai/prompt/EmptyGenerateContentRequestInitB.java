/*
 * A no-op initializer for a GenerateContentRequest builder. It checks that the builder is
 * non-null, leaves it unchanged and returns Unit.
 */
package com.google.mlkit.genai.prompt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyGenerateContentRequestInitB implements Function1 {
    @Override
    public final Object invoke(Object builder) {
        Intrinsics.checkNotNullParameter((GenerateContentRequest.Builder) builder, "$this$generateContentRequest");
        return Unit.INSTANCE;
    }
}
