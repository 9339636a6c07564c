package app.main;

import org.json.JSONObject;

/**
 * Queues one app-session analytics event ("session.open" or "session.close") on the tracker's
 * executor. Like every tracked event it needs analytics consent; the flush that follows sends it.
 */
public final class SessionEventTask implements Runnable {
    public final AnalyticsTracker tracker;
    public final String sessionId;
    public final String type;
    public final int durationSeconds;
    public final int kind;

    public SessionEventTask(AnalyticsTracker tracker, String sessionId, String type, int durationSeconds, int kind) {
        this.tracker = tracker;
        this.sessionId = sessionId;
        this.type = type;
        this.durationSeconds = durationSeconds;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            JSONObject properties = new JSONObject().put("sessionId", sessionId == null ? "" : sessionId);
            if ("CLOSE".equals(type)) {
                properties.put("durationSeconds", durationSeconds);
            }
            tracker.track("session." + type.toLowerCase(java.util.Locale.ROOT), properties);
        } catch (Exception ignored) {
            // A session event that cannot be queued is dropped.
        }
    }
}
