/*
 * Shared record for one upload. Its JSON state starts as running with zero bytes uploaded.
 * Volatile fields let the worker and other threads see changes to the thread, connection and
 * cancel flag.
 */
package app.main;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransferTask {
    public final JSONObject state;
    public volatile Thread thread;
    public volatile HttpURLConnection connection;
    public volatile boolean cancelled;

    public TransferTask(String id) throws JSONException {
        this.state = new JSONObject()
                .put("id", id)
                .put("state", "running")
                .put("bytesUploaded", 0);
    }
}
