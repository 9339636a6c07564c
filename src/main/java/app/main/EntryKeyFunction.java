package app.main;

import java.util.function.ToLongFunction;

/**
 * Modes 0 to 2 return the saved time, which the entry keeps in size. Any other mode returns the
 * file size in bytes.
 */
public final class EntryKeyFunction implements ToLongFunction {
    public final int mode;

    public EntryKeyFunction(int mode) { this.mode = mode; }

    @Override
    public long applyAsLong(Object value) {
        DownloadRecord entry = (DownloadRecord) value;
        switch (mode) {
            case 0: return entry.size;
            case 1: return entry.size;
            case 2: return entry.size;
            default: break;
        }
        return entry.file.length();
    }
}
