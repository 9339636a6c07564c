package app.main;

/** Relays a local database or offline sync reply to the request's responder. */
public final class DatabaseCallback extends ResponseRelay {
    public DatabaseCallback(NativeResponder callback) {
        super(callback);
    }
}
