/*
 * An empty GenerateContentRequest builder block. It only fails on a null receiver, then returns
 * Unit without setting any field.
 */
package com.google.mlkit.genai.prompt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyGenerateContentRequestInitD implements Function1 {
    @Override
    public final Object invoke(Object builder) {
        Intrinsics.checkNotNullParameter((GenerateContentRequest.Builder) builder, "$this$generateContentRequest");
        return Unit.INSTANCE;
    }
}
