/*
 * Immutable snapshot of a ConfigBuilder's values; the boxed Boolean and Integer fields carry over
 * any null the builder holds.
 */
package app.bridge;

public final class PlaybackConfig
{

    public final CapabilityRegistry source;
    public final String title;
    public final String album;
    public final Boolean autoPlay;
    public final String mimeType;
    public final Boolean muted;
    public final Integer startIndex;
    public final Integer positionMs;
    public final String id;
    public final Boolean shuffle;
    public final String artist;

    public PlaybackConfig(ConfigBuilder configbuilder)
    {
        id = configbuilder.id;
        title = configbuilder.title;
        artist = configbuilder.artist;
        album = configbuilder.album;
        // The cast throws ClassCastException when the builder's source is not a
        // CapabilityRegistry; a null source passes through.
        source = (CapabilityRegistry)configbuilder.source;
        mimeType = configbuilder.mimeType;
        autoPlay = configbuilder.autoPlay;
        shuffle = configbuilder.shuffle;
        muted = configbuilder.muted;
        startIndex = configbuilder.startIndex;
        positionMs = configbuilder.positionMs;
    }
}
