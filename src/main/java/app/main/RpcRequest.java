/*
 * Parses and validates the JSON envelope of a native call into an immutable request with id,
 * method, timeout and payload. parse rejects bad input with an RpcException naming the error code.
 * extractRequestId reads the id on its own, without validation, so an error reply can still be
 * matched to its request when parsing fails.
 */
package app.main;

import org.json.JSONObject;

public final class RpcRequest {
    public final String id;
    public final long timeoutMs;
    public final String method;
    public final JSONObject payload;

    public RpcRequest(String id, long timeoutMs, String method, JSONObject payload) {
        this.id = id;
        this.timeoutMs = timeoutMs;
        this.method = method;
        this.payload = payload;
    }

    /**
     * Never throws: null or broken JSON gives an empty string, and "requestId" takes precedence
     * over "id".
     */
    public static String extractRequestId(String json) {
        try {
            JSONObject raw = new JSONObject(json == null ? "{}" : json);
            return raw.optString("requestId", raw.optString("id", ""));
        } catch (Exception ignored) {
            return "";
        }
    }

    public static RpcRequest parse(String json) throws RpcException {
        // The limit counts UTF-16 characters, not bytes. A null text is parsed as an empty object
        // and later fails the method-name check.
        if (json != null && json.length() > 65_536) {
            throw new RpcException(
                    "INVALID_ARGUMENT",
                    "The request payload is too large.",
                    true);
        }

        JSONObject raw;
        try {
            raw = new JSONObject(json == null ? "{}" : json);
        } catch (Exception error) {
            throw new RpcException(
                    "INVALID_ARGUMENT",
                    "The native request is not valid JSON.",
                    true);
        }

        // An absent protocol means 1. A value that is not an integer becomes -1 and is rejected
        // below.
        int protocol = raw.has("protocol") ? raw.optInt("protocol", -1) : 1;
        String id = raw.optString("requestId", raw.optString("id", "")).trim();
        // The trace id defaults to the request id and is only validated, never stored.
        String traceId = raw.optString("traceId", id).trim();
        String method = raw.optString("method", "").trim();
        String apiVersion = raw.optString("apiVersion", "").trim();
        String namespace = raw.optString("namespace", "").trim();
        if (protocol != 1) {
            throw new RpcException(
                    "UNSUPPORTED_VERSION",
                    "Native RPC protocol is not supported.",
                    false);
        }
        // Ids may be empty. A non-empty id must be at most 128 characters drawn from letters,
        // digits, dot, underscore, colon and hyphen.
        if (id.length() > 128 || traceId.length() > 128
                || (!id.isEmpty() && !id.matches("[A-Za-z0-9._:-]+"))
                || (!traceId.isEmpty() && !traceId.matches("[A-Za-z0-9._:-]+"))) {
            throw new RpcException(
                    "INVALID_ARGUMENT",
                    "RPC request and trace identifiers are invalid.",
                    false);
        }
        if (!apiVersion.isEmpty() && !"1".equals(apiVersion)) {
            throw new RpcException(
                    "UNSUPPORTED_VERSION",
                    "Native API version is not supported.",
                    false);
        }

        if (method.isEmpty()) {
            throw new RpcException(
                    "INVALID_ARGUMENT",
                    "A native method name is required.",
                    true);
        }
        // The namespace is the text before the first dot, so "camera.captureStory" gives "camera".
        // A method without a dot is its own namespace.
        String methodNamespace = method.contains(".")
                ? method.substring(0, method.indexOf('.'))
                : method;
        if (!namespace.isEmpty() && !methodNamespace.equals(namespace)) {
            throw new RpcException(
                    "INVALID_ARGUMENT",
                    "Native namespace does not match the method.",
                    false);
        }

        JSONObject payload = raw.optJSONObject("payload");
        // The default is 120,000 ms, and a non-numeric value becomes -1, which fails the range
        // check. Only camera.captureStory may go up to 600,000 ms, so a timeout of 300,000 is
        // accepted there and rejected for every other method.
        long timeoutMs = raw.has("timeoutMs")
                ? raw.optLong("timeoutMs", -1)
                : 120_000L;
        long timeoutMaximum = "camera.captureStory".equals(method)
                ? 600_000L
                : 120_000L;
        if (timeoutMs < 1_000L
                || timeoutMs > timeoutMaximum) {
            throw new RpcException(
                    "INVALID_ARGUMENT",
                    "Native request timeout is outside the supported range.",
                    false);
        }
        // A missing or non-object payload becomes an empty object, so handlers never receive null.
        return new RpcRequest(
                id,
                timeoutMs,
                method,
                payload == null ? new JSONObject() : payload);
    }
}
