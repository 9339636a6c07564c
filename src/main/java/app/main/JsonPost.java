/*
 * Opens an HTTP connection, writes a UTF-8 JSON body and hands the open connection back.
 */
package app.main;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Sends a JSON body by POST with 10 s timeouts. The caller reads the reply and disconnects. */
public final class JsonPost {
    private JsonPost() {
    }

    public static HttpURLConnection send(String address, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream ends the request body before the connection is returned.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return connection;
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
    }
}
