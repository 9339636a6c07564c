/*
 * Passes x4.a pieces built from an x4.d_2 timeline to an e3.g consumer. emitSegment handles one
 * index and uses the gap between its g value and the next as the length. emitRangeEvents starts at
 * range.a, emits a partial first piece when range.a falls before g(from), then every later index.
 * When range.b is set, it wraps round to the earlier indexes. getCachedInstance separately keeps a
 * lazily created, lock-guarded instance cache.
 */
package app.bridge;

import java.util.List;

public abstract class SegmentUtils {
  private static final long TIME_UNSET = -9223372036854775807L;

  public static void emitSegment(
      x4.d_2 timeline, int segmentIndex, e3.g timelineTraits) {
    long segmentTime = timeline.g(segmentIndex);
    List segments = timeline.l(segmentTime);
    // An index whose l list is empty emits nothing and skips the last-index check below.
    if (segments.isEmpty()) {
      return;
    }
    // The length needs g at index + 1, so a last index with a non-empty list has no end and
    // throws.
    if (segmentIndex == timeline.o() - 1) {
      throw new IllegalStateException();
    }
    long segmentTimeUs = timeline.g(segmentIndex + 1) - timeline.g(segmentIndex);
    // Zero or negative gaps are dropped. For example, g(2) = 20 and g(3) = 30 emit start 20,
    // length 10.
    if (segmentTimeUs > 0) {
      timelineTraits.accept(new x4.a(segmentTime, segmentTimeUs, segments));
    }
  }

  public static void emitRangeEvents(
      x4.d_2 timeline,
      x4.i_2 range,
      e3.g timelineTraits) {
    // Find the first segment index at or after range.a; a segment that starts exactly at range.a
    // is included. Without a start time, index 0 is used.
    int from = 0;
    if (range.a != TIME_UNSET) {
      // A -1 from f becomes o(), so the forward loop emits nothing.
      from = timeline.f(range.a);
      if (from == -1) {
        from = timeline.o();
      }
      // For example, with g = 0, 10, 20, 30, range.a = 10 and f giving 2, g(1) == 10, so from
      // becomes 1.
      if (from > 0
          && timeline.g(from - 1) == range.a) {
        from -= 1;
      }
    }

    boolean oldNeedsAppend = false;
    // The first segment has to be built manually if the parameter isn't at the beginning.
    if (range.a != TIME_UNSET && from < timeline.o()) {
      List startSegments = timeline.l(range.a);
      long startSegmentEndUs = timeline.g(from);
      // There is a partial piece only when range.a is strictly before g(from). For example,
      // range.a = 15 and g(2) = 20 give start 15, length 5.
      if (!startSegments.isEmpty() && range.a < startSegmentEndUs) {
        // Marks that the segment before from was emitted only in part, which the wrap-round must
        // finish.
        oldNeedsAppend = true;
        timelineTraits.accept(
            new x4.a(
                range.a,
                startSegmentEndUs - range.a,
                startSegments));
      }
    }

    // Appending the remaining segments as usual.
    for (int i = from; i < timeline.o(); i++) {
      emitSegment(timeline, i, timelineTraits);
    }

    // With range.b set, indexes from 0 up to the start are emitted after the later ones.
    if (range.b) {
      int initialSegment = 0;
      if (oldNeedsAppend) {
        // The partly emitted segment is finished below, not in the full loop. In the 15 example
        // from drops to 1, so only index 0 is emitted whole.
        from = from - 1;
      }
      while (initialSegment < from) {
        emitSegment(timeline, initialSegment, timelineTraits);
        initialSegment += 1;
      }

      if (oldNeedsAppend) {
        List endSegments = timeline.l(range.a);
        long endSegmentEndUs = timeline.g(from);
        // The remaining part runs from g(from) to range.a, using the same l(range.a) list. For
        // example, g(1) = 10 and range.a = 15 give start 10, length 5.
        long partialEndSegmentTimeUs = range.a - timeline.g(from);
        timelineTraits.accept(
            new x4.a(
                endSegmentEndUs,
                partialEndSegmentTimeUs,
                endSegments));
      }
    }
  }

  /**
   * Created on first use inside the class lock in getCachedInstance.
   */
  public static i8.r_2 instanceCache;

  public static synchronized CachedLogger getCachedInstance(String limit) {
    boolean missingOverwrite = false;
    boolean missingEventType = false;

    if (missingOverwrite | missingEventType) {
      StringBuilder missing = new StringBuilder();
      if (missingOverwrite) {
        missing.append(" enableFirelog");
      }
      if (missingEventType) {
        missing.append(" firelogEventType");
      }

      throw new IllegalStateException("Missing required properties:" + missing);
    }

    // Each call builds a new key from limit and the constant 1, then passes it to n on the shared
    // cache.
    final LoggerKey key = new LoggerKey(limit, 1);
    // The method is already static synchronized on this same class monitor, so this block
    // re-enters a lock it already holds.
    synchronized (SegmentUtils.class) {
      if (instanceCache == null) {
        instanceCache = new i8.r_2(1);
      }
      return (CachedLogger) instanceCache.n(key);
    }
  }
}
