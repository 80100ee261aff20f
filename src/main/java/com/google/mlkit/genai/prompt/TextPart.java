/*
 * A Part subclass carrying one non-null text string, shaped like a Kotlin data class. component1
 * and getTextString expose the same field, copy builds a new instance, and equals, hashCode and
 * toString depend on that text alone.
 */
package com.google.mlkit.genai.prompt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import text.StringBuilders;

public final class TextPart extends Part {
    private final String textString;

    public TextPart(String textString) {
        // Part's usable constructor takes the marker and has an empty body, so passing null is all
        // it needs.
        super((DefaultConstructorMarker) null);
        Intrinsics.checkNotNullParameter(textString, "textString");
        this.textString = textString;
    }

    public final String component1() {
        return this.textString;
    }

    /**
     * Builds a fresh TextPart and never changes this one; a null textString is rejected.
     */
    public final TextPart copy(String textString) {
        Intrinsics.checkNotNullParameter(textString, "textString");
        return new TextPart(textString);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Matches only another TextPart with equal text; a PromptPrefix holding the same string
        // does not count.
        return (obj instanceof TextPart) && Intrinsics.areEqual(this.textString, ((TextPart) obj).textString);
    }

    public final String getTextString() {
        return this.textString;
    }

    @Override
    public int hashCode() {
        return this.textString.hashCode();
    }

    @Override
    public String toString() {
        return StringBuilders.appendAndBuild(new StringBuilder("TextPart(textString="), this.textString, ")");
    }
}
