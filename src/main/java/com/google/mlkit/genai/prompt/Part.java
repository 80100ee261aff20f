package com.google.mlkit.genai.prompt;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Part {
    // Never used; subclasses go through the marker constructor.
    private Part() {
        throw null;
    }

    /**
     * Subclasses must call this constructor; the marker is ignored, so passing null is fine.
     */
    public Part(DefaultConstructorMarker marker) {
    }
}
