/*
 * Predicate over DownloadRecord objects that compares two string fields against the given pair.
 * Mode 0 needs url and mimeType to equal first and second. Any other mode needs handle and kind to
 * equal them; NavigationHistory.open uses this with a page key and a cookie signature.
 */
package app.main;

import java.util.function.Predicate;

public final class EntryMatcher implements Predicate
{
    public final int mode;
    public final String first;
    public final String second;

    public EntryMatcher(int mode, String first, String second)
    {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean test(Object next)
    {
        switch (this.mode) {
            case 0:
                DownloadRecord cacheEntry = (DownloadRecord) next;

                return cacheEntry.url.equals(this.first) &&
                       cacheEntry.mimeType.equals(this.second);

            default:
                DownloadRecord entry = (DownloadRecord) next;

                // Calling equals on the stored strings means a null handle or kind gives false
                // instead of throwing.
                return this.first.equals(entry.handle) &&
                       this.second.equals(entry.kind);
        }
    }
}
