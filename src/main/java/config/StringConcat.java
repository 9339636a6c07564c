package config;

/**
 * Joins two strings for PlaylistJson's messages: concat(a, b) is a + b.
 */
public final class StringConcat {
    private StringConcat() {}

    public static String concat(String first, String second) {
        return first.concat(second);
    }
}
