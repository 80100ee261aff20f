/* Stand-in for AndroidX FileProvider's path strategy: its authority and named roots. */
package n;

import java.io.File;
import java.util.HashMap;

public class e_2 {
    public final String a;
    public final HashMap<String, File> b = new HashMap<>();

    public e_2(String authority) {
        this.a = authority;
    }

    /** Whether path lies inside root (or is root). */
    public static boolean a(String path, String root) {
        final String base = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
        return path.equals(base) || path.startsWith(base + "/");
    }
}
