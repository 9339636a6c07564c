/*
 * Callback contract for receiving one JSON result object.
 */
package app.main;

public interface JsonConsumer {
    void onResult(org.json.JSONObject result);
}
