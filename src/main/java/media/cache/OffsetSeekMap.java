/*
 * Decorates a SeekMap for an OfflineCache input view; every query except getSeekPoints passes
 * through ForwardingSeekMap unchanged.
 */
package media.cache;

import androidx.media3.extractor.ForwardingSeekMap;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

public final class OffsetSeekMap extends ForwardingSeekMap {
    public final OfflineCache owner;
    public final SeekMap delegate;

    public OffsetSeekMap(final OfflineCache owner, final SeekMap delegate, final SeekMap all) {
        super(delegate);
        this.owner = owner;
        this.delegate = delegate;
    }

    // Shifts the delegate's seek positions by the owner's start offset.
    @Override
    public final SeekMap.SeekPoints getSeekPoints(final long timeUs) {
        // The offset is read from owner.bits on each call, so with offset 100 a point at byte 20
        // becomes 120.
        final SeekMap.SeekPoints inner = delegate.getSeekPoints(timeUs);
        return new SeekMap.SeekPoints(new SeekPoint(inner.first.timeUs, inner.first.position + owner.bits),
                new SeekPoint(inner.second.timeUs, inner.second.position + owner.bits));
    }
}
