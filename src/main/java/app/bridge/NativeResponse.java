/*
 * Builds the JSON reply objects the bridge returns. success puts data under ok true, and error
 * puts code, message and retryable under ok false. ok, failure and create only forward to those
 * two.
 */
package app.bridge;

import org.json.JSONObject;

/** The one reply shape of the bridge: {ok:true, data} or {ok:false, error:{code, message, retryable}}. */
public final class NativeResponse {
    private NativeResponse() {}

    public static JSONObject success(JSONObject data) {
        try {
            // A null data becomes an empty object, so a built success reply carries a data object.
            // If building throws, an empty object without an ok key is returned instead.
            return new JSONObject().put("ok", true).put("data", data == null ? new JSONObject() : data);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public static JSONObject ok(JSONObject data) {
        return success(data);
    }

    public static JSONObject error(String code, String message, boolean retryable) {
        try {
            // A null message is stored as "" so the error object always has a message string.
            JSONObject error = new JSONObject().put("code", code).put("message", message == null ? "" : message).put("retryable", retryable);
            return new JSONObject().put("ok", false).put("error", error);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public static JSONObject failure(String code, String message, boolean retryable) {
        return error(code, message, retryable);
    }

    public static JSONObject create(String code, String message, boolean retryable) {
        return error(code, message, retryable);
    }
}
