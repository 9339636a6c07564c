package media.cache;

public final class OffsetSeekMap extends AudioLocationHandler {
    public final OfflineCache owner;
    public final CapabilityRegistry delegate;

    public OffsetSeekMap(final OfflineCache owner, final CapabilityRegistry delegate, final CapabilityRegistry all) {
        super(delegate);
        this.owner = owner;
        this.delegate = all;
    }

    // Shifts the delegate's seek positions by the owner's start offset.
    @Override
    public final CapabilityModule getSeekPoints(final long timeUs) {
        // owner.bits is the offset the owner subtracts from reported positions, so adding it here
        // maps seek points back onto the underlying input.
        final CapabilityModule inner = delegate.getSeekPoints(timeUs);
        return new CapabilityModule(new SeekPosition(inner.first.timeUs, inner.first.position + owner.bits),
                new SeekPosition(inner.second.timeUs, inner.second.position + owner.bits));
    }
}
