package com.google.mlkit.genai.prompt;

import core.EmptyResult;

import functions.UnaryFunction;

import intrinsics.Checks;

/**
 * Init that leaves the GenerationConfig builder untouched, so build sees only its defaults.
 */
public final class EmptyGenerationConfigInit implements UnaryFunction {
    @Override
    public final Object invoke(Object obj) {
        Checks.checkParameterNotNull((GenerationConfig.Builder) obj, "$this$generationConfig");
        return EmptyResult.INSTANCE;
    }
}
