package com.google.mlkit.genai.prompt;

import runtime.InstanceHolder;

import functions.NullaryFunction;

public final class ImagePartDefaultProvider implements NullaryFunction {
    @Override
    public final Object invoke() {
        ImagePart.Companion companion = ImagePart.Companion;
        return InstanceHolder.getInstance().getValue();
    }
}
