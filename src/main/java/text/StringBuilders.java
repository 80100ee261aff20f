package text;

public final class StringBuilders {
    private StringBuilders() {}

    /** Appends value, then suffix, and answers the whole text. */
    public static String appendAndBuild(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
