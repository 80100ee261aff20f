package com.google.mlkit.genai.prompt;

import core.EmptyResult;

import functions.UnaryFunction;

import intrinsics.Checks;

/**
 * Does nothing to the request builder, so the request keeps its defaults.
 */
public final class EmptyGenerateContentRequestInitD implements UnaryFunction {
    @Override
    public final Object invoke(Object obj) {
        Checks.checkParameterNotNull((GenerateContentRequest.Builder) obj, "$this$generateContentRequest");
        return EmptyResult.INSTANCE;
    }
}
