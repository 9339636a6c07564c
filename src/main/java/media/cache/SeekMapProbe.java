package media.cache;

public interface SeekMapProbe {
    /**
     * Stateless probes can rely on this no-op reset.
     */
    default void reset() {}

    LocalDatabaseException probe(MediaInput input, long position);
}
