package com.google.mlkit.genai.prompt;

import core.EmptyResult;

import functions.UnaryFunction;

import intrinsics.Checks;

/**
 * Init that leaves the request builder as is; only a null builder is rejected.
 */
public final class EmptyGenerateContentRequestInitB implements UnaryFunction {
    @Override
    public final Object invoke(Object obj) {
        Checks.checkParameterNotNull((GenerateContentRequest.Builder) obj, "$this$generateContentRequest");
        return EmptyResult.INSTANCE;
    }
}
