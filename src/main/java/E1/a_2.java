package E1;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** Kotlin's Charsets under the short name the release build gave it. */
public final class a_2 {
    public static final Charset a = Charsets.UTF_8;

    private a_2() {}
}
