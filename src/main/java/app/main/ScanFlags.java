/*
 * Holds one static atomic flag, starting false, shared process-wide.
 */
package app.main;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ScanFlags {
    public static final AtomicBoolean scanActive = new AtomicBoolean(false);
}
