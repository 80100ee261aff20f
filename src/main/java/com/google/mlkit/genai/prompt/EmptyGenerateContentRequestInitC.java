/*
 * An initializer that does nothing: invoke rejects a null GenerateContentRequest builder, makes no
 * change to it and returns Unit.
 */
package com.google.mlkit.genai.prompt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyGenerateContentRequestInitC implements Function1 {
    @Override
    public final Object invoke(Object builder) {
        Intrinsics.checkNotNullParameter((GenerateContentRequest.Builder) builder, "$this$generateContentRequest");
        return Unit.INSTANCE;
    }
}
