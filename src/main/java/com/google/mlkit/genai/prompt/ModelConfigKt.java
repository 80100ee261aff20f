/*
 * Builds a ModelConfig in builder style. A fresh builder from ModelConfig.Companion is handed to
 * init to configure, then built and returned.
 */
package com.google.mlkit.genai.prompt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ModelConfigKt {
    public static final ModelConfig modelConfig(Function1 init) {
        Intrinsics.checkNotNullParameter(init, "init");
        ModelConfig.Builder builder = ModelConfig.Companion.builder();
        init.invoke(builder);
        return builder.build();
    }
}
