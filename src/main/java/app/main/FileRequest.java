/*
 * Holds what a finished document pick needs: the responder, the mode string, and for move or copy
 * the source handle.
 */
package app.main;

/** One files.* picker request waiting for its activity result. */
public final class FileRequest {
    public final Object callback;
    public final Object mode;
    public final boolean moveSource;
    /**
     * Null for the open modes, which MediaPickerSession creates with moveSource false.
     */
    public final Object sourceHandle;

    public FileRequest(PluginResultHandler callback, String mode, boolean moveSource, String sourceHandle) {
        this.callback = callback;
        this.mode = mode;
        this.moveSource = moveSource;
        this.sourceHandle = sourceHandle;
    }
}
