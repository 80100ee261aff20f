package com.google.mlkit.genai.prompt;

import core.EmptyResult;

import functions.UnaryFunction;

import intrinsics.Checks;

/**
 * Leaves the request builder untouched; any non-builder argument fails the cast.
 */
public final class EmptyGenerateContentRequestInitC implements UnaryFunction {
    @Override
    public final Object invoke(Object obj) {
        Checks.checkParameterNotNull((GenerateContentRequest.Builder) obj, "$this$generateContentRequest");
        return EmptyResult.INSTANCE;
    }
}
