package text;

/**
 * String-joining helper the build outlined from messages such as "at index " + i.
 */
public final class StringJoin {
    private StringJoin() {}

    public static String join(String prefix, int value) {
        return prefix + value;
    }
}
