/*
 * Seek map built from parallel per-chunk arrays of sizes, byte offsets, durations and start times,
 * all indexed by chunk number and expected to be the same length. getSeekPoints searches the start
 * times for the chunk boundaries around a requested time, and the total duration is fixed at
 * construction.
 */
package media.cache;

import androidx.media3.common.util.Util;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

import java.util.Arrays;

public final class ChunkIndex implements SeekMap {
    public final int[] sizes;
    public final long[] offsets;
    public final long[] durationsUs;
    public final long[] timesUs;
    public final int length;
    public final long durationUs;

    public ChunkIndex(final int[] sizes, final long[] offsets, final long[] durationsUs, final long[] timesUs) {
        this.sizes = sizes;
        this.offsets = offsets;
        this.durationsUs = durationsUs;
        this.timesUs = timesUs;
        this.length = sizes.length;

        // The duration is the last chunk's start plus its length, so times [0, 1000] with
        // durations [1000, 1500] give 2500; with no chunks it is 0.
        if (this.length > 0) {
            this.durationUs = durationsUs[this.length - 1] + timesUs[this.length - 1];
        } else {
            this.durationUs = 0;
        }
    }

    @Override
    public final boolean isSeekable() {
        return true;
    }

    @Override
    public final SeekMap.SeekPoints getSeekPoints(final long timeUs) {
        // Index of the last chunk starting at or before timeUs, clamped to 0 when timeUs precedes
        // every start.
        final int chunkIndex = Util.binarySearchFloor(this.timesUs, timeUs, true, true);
        final SeekPoint seekPoints = new SeekPoint(this.timesUs[chunkIndex], this.offsets[chunkIndex]);
        // With times [0, 2000, 4000], timeUs 3000 yields chunk 1 and the pair of starts 2000 and
        // 4000; an exact match or the last chunk returns one point twice.
        if (seekPoints.timeUs >= timeUs || chunkIndex == this.length - 1) {
            return new SeekMap.SeekPoints(seekPoints, seekPoints);
        } else {
            final SeekPoint seekPoints2 = new SeekPoint(this.timesUs[chunkIndex + 1], this.offsets[chunkIndex + 1]);
            return new SeekMap.SeekPoints(seekPoints, seekPoints2);
        }
    }

    @Override
    public final long getDurationUs() {
        return this.durationUs;
    }

    @Override
    public final String toString() {
        return "ChunkIndex(length=" + this.length + ", sizes=" + Arrays.toString(this.sizes) + ", offsets=" + Arrays.toString(this.offsets) + ", timeUs=" + Arrays.toString(this.timesUs) + ", durationsUs=" + Arrays.toString(this.durationsUs) + ")";
    }
}
