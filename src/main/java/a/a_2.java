package a;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

/** Kotlin's readText under the short name the release build gave it. */
public final class a_2 {
    private a_2() {}

    public static String p(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
