package config;

/**
 * String-joining helper the build outlined from PlaylistJson's messages: concat(a, b) is a + b.
 */
public final class AllowlistKeys {
    private AllowlistKeys() {}

    public static String concat(String first, String second) {
        return first.concat(second);
    }
}
