/*
 * Contract for reading a timestamp search result at a byte position of an input; reset does
 * nothing unless overridden.
 */
package media.cache;

import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

public interface SeekMapProbe {
    default void reset() {}

    BinarySearchSeeker.TimestampSearchResult probe(ExtractorInput input, long position) throws IOException;
}
