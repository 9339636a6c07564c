package app.main;

/**
 * The licence state as LicenseManager builds it (a CallbackArgument). The cache purge plan is
 * read back as quality.
 */
public final class StoryOptions extends CallbackArgument {
    public final AppUpdatePayload quality;

    public StoryOptions(boolean enabled, String label, String subtitle, String source, int maxItems, AppUpdatePayload quality, boolean muted, String prefix, String suffix, String tag) {
        super(enabled, label, subtitle, source, maxItems, quality, muted, prefix, suffix, tag);
        this.quality = quality;
    }
}
