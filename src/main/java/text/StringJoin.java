package text;

/**
 * Joins a text and a number, for messages such as "at index " + i.
 */
public final class StringJoin {
    private StringJoin() {}

    public static String join(String prefix, int value) {
        return prefix + value;
    }
}
