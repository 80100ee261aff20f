/*
 * Immutable holder for one non-null prompt prefix string, with Kotlin data-class style accessors.
 * component1 and getTextString return the same field, copy makes a new instance, and equals,
 * hashCode and toString depend only on that string.
 */
package com.google.mlkit.genai.prompt;

import kotlin.jvm.internal.Intrinsics;

import text.StringBuilders;

public final class PromptPrefix {
    private final String textString;

    public PromptPrefix(String textString) {
        Intrinsics.checkNotNullParameter(textString, "textString");
        this.textString = textString;
    }

    public final String component1() {
        return this.textString;
    }

    /**
     * Returns a new instance and leaves this one unchanged; a null textString fails the check under the
     * name textString.
     */
    public final PromptPrefix copy(String textString) {
        Intrinsics.checkNotNullParameter(textString, "textString");
        return new PromptPrefix(textString);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equal only to another PromptPrefix with the same text; a TextPart holding identical text
        // is not equal.
        return (obj instanceof PromptPrefix) && Intrinsics.areEqual(this.textString, ((PromptPrefix) obj).textString);
    }

    public final String getTextString() {
        return this.textString;
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both use textString alone, which the constructor check keeps
        // non-null.
        return this.textString.hashCode();
    }

    @Override
    public String toString() {
        return StringBuilders.appendAndBuild(new StringBuilder("PromptPrefix(textString="), this.textString, ")");
    }
}
