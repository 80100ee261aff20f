package com.google.mlkit.genai.prompt;

import functions.UnaryFunction;

import intrinsics.Checks;

public final class ModelConfigKt {
    /**
     * Runs init against a fresh builder, then builds from whatever state init left behind.
     */
    public static final ModelConfig modelConfig(UnaryFunction init) {
        Checks.checkParameterNotNull(init, "init");
        ModelConfig.Builder builder = ModelConfig.Companion.builder();
        init.invoke(builder);
        return builder.build();
    }
}
