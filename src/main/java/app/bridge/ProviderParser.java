package app.bridge;

import java.util.Locale;

/** Parses the names and links the bridge receives from pages and push messages. */
public final class ProviderParser {
    private ProviderParser() {}

    /** The trimmed link of a push message, or "" when it has none. */
    public static String parseUrl(String url) {
        return url == null ? "" : url.trim();
    }

    /** The trimmed link of a local notification, or "" when it has none (same rule as parseUrl). */
    public static String normalizeUrl(String url) {
        return parseUrl(url);
    }

    /**
     * Normalises a push provider name: empty, "auto" or "device" is the app's own push channel
     * ("inotify-device"), "fcm" is "firebase". Any other unknown name throws IllegalArgumentException.
     */
    public static String parse(String provider) {
        String name = provider == null ? "" : provider.trim().toLowerCase(Locale.ROOT);
        switch (name) {
            case "":
            case "auto":
            case "device":
            case "inotify":
            case "inotify-device":
                return "inotify-device";
            case "onesignal":
                return "onesignal";
            case "firebase":
            case "fcm":
                return "firebase";
            default:
                throw new IllegalArgumentException("Unknown notification provider: " + provider);
        }
    }
}
