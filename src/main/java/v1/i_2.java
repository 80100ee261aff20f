package v1;

import java.io.File;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;

/** Kotlin's file functions under the short name the release build gave them. */
public final class i_2 {
    private i_2() {}

    public static void v(File file, String text, Charset charset) {
        FilesKt.writeText(file, text, charset);
    }

    public static boolean t(File file) {
        return FilesKt.deleteRecursively(file);
    }
}
