/*
 * Supplies a value lazily: each invoke returns whatever the shared InstanceHolder instance
 * currently holds through getValue.
 */
package com.google.mlkit.genai.prompt;

import kotlin.jvm.functions.Function0;

import runtime.InstanceHolder;

public final class ImagePartDefaultProvider implements Function0 {
    @Override
    public final Object invoke() {
        ImagePart.Companion companion = ImagePart.Companion;
        return InstanceHolder.getInstance().getValue();
    }
}
