package com.google.mlkit.genai.prompt;

import intrinsics.ConstructorMarker;

public abstract class Part {
    // Never used; subclasses go through the marker constructor.
    private Part() {
        throw null;
    }

    /**
     * Subclasses must call this constructor; the marker is ignored, so passing null is fine.
     */
    public Part(ConstructorMarker marker) {
    }
}
