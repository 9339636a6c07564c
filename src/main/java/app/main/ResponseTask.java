/*
 * Defers one handler call: kind 0 starts recording, and any other kind requests the current
 * position, each with the stored payload and responder.
 */
package app.main;

public final class ResponseTask implements Runnable {
    public final int kind;

    public final AudioLocationHandler handler;
    public final org.json.JSONObject payload;
    public final app.main.NativeResponder responder;
    public ResponseTask(AudioLocationHandler handler, org.json.JSONObject payload, app.main.NativeResponder responder, int kind) {
        this.kind = kind; this.handler = handler;
        this.payload = payload;
        this.responder = responder;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: handler.startRecording(payload, responder); break;
            // Any kind other than 0 lands here, including negative values.
            default: handler.getCurrentPosition(payload, responder); break;
        }
    }
}
