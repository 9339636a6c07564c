/*
 * Value key for cache lookups: two keys are equal when group, offset, size and payload bytes all
 * match, and hashCode mixes the same four values so equal keys hash alike.
 */
package media.cache;

import java.util.Arrays;

public final class CacheKey {
    /**
     * Stored by reference, not copied, so changing its bytes after the key goes into a hashed
     * collection changes its hash.
     */
    public final byte[] payload;
    public final int group;
    public final int offset;
    public final int size;

    public CacheKey(final int group, final int offset, final int size, final byte[] payload) {
        this.group = group;
        this.payload = payload;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || CacheKey.class != o.getClass()) {
            return false;
        }
        final CacheKey otherKey = (CacheKey) o;
        return this.group == otherKey.group && this.offset == otherKey.offset && this.size == otherKey.size && Arrays.equals(this.payload, otherKey.payload);
    }

    @Override
    public final int hashCode() {
        return ((Arrays.hashCode(this.payload) + this.group * 31) * 31 + this.offset) * 31 + this.size;
    }
}
