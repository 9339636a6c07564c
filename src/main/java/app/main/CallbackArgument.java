/*
 * Immutable options for one callback. Each string argument that arrives as null is stored as an
 * empty string, so readers need no null checks on those fields. The update payload is kept exactly
 * as given and may be null.
 */
package app.main;

public class CallbackArgument {
    public final boolean enabled;
    public final String label;
    public final String subtitle;
    public final String source;
    public final int maxItems;
    public final AppUpdatePayload update;
    public final boolean muted;
    public final String prefix;
    public final String suffix;
    public final String tag;

    public CallbackArgument(boolean enabled, String label, String subtitle, String source, int maxItems, AppUpdatePayload update, boolean muted, String prefix, String suffix, String tag) {
        this.enabled = enabled;
        this.label = label == null ? "" : label;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.source = source == null ? "" : source;
        // Clamped to at least one, so a zero or negative count such as -5 becomes 1.
        this.maxItems = Math.max(1, maxItems);
        this.update = update;
        this.muted = muted;
        this.prefix = prefix == null ? "" : prefix;
        this.suffix = suffix == null ? "" : suffix;
        this.tag = tag == null ? "" : tag;
    }
}
