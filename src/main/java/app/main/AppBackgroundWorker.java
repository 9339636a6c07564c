/*
 * Runs one queued HTTPS request as a WorkManager job and leaves retries to WorkManager. doWork
 * checks the url, sends the method, headers and body, and hashes whichever reply stream the status
 * selects. It then maps the outcome to success, retry or failure, and each result's data is built
 * by output.
 */
package app.main;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Performs one background HTTP task queued by BackgroundTasks.enqueueTask: input taskId, url
 * (https), method, body, headers (a JSON object string) and maxAttempts. A 2xx reply succeeds; a
 * network error or a 5xx reply is retried until maxAttempts runs are used, any other reply fails.
 * The output gives httpStatus, responseSha256 (hex SHA-256 of the body) and errorCode.
 */
public final class AppBackgroundWorker extends Worker {
    public AppBackgroundWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String url = input.getString("url");
        String method = input.getString("method");
        int maxAttempts = input.getInt("maxAttempts", 3);
        // getRunAttemptCount starts at 0, so with maxAttempts 3 the run with count 2 is the last
        // (2 + 1 >= 3). A maxAttempts of 0 or 1 makes the first run the last, so that run is never
        // retried.
        boolean lastAttempt = getRunAttemptCount() + 1 >= maxAttempts;
        if (url == null || !url.startsWith("https://")) {
            return Result.failure(output(0, "", "INVALID_URL"));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method == null ? "POST" : method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A missing headers value means no extra headers. Malformed JSON throws into the catch
            // below and is handled like a network error.
            JSONObject headers = new JSONObject(input.getString("headers") == null ? "{}" : input.getString("headers"));
            Iterator<String> names = headers.keys();
            while (names.hasNext()) {
                String name = names.next();
                connection.setRequestProperty(name, headers.optString(name));
            }
            String body = input.getString("body");
            // The body is skipped only when method is exactly "GET". A null method defaults to
            // POST above and so does send the body.
            if (!"GET".equals(method) && body != null && !body.isEmpty()) {
                connection.setDoOutput(true);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Statuses of 400 and up deliver their body on the error stream, which can be null. In
            // that case the hash is taken over zero bytes.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream != null) {
                try (InputStream in = stream) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
                }
            }
            StringBuilder sha = new StringBuilder();
            for (byte b : digest.digest()) sha.append(String.format("%02x", b));
            if (status >= 200 && status < 300) {
                return Result.success(output(status, sha.toString(), ""));
            }
            Data failed = output(status, sha.toString(), "HTTP_" + status);
            // Only a 5xx reply is retried, and only before the last attempt. Any other non-2xx
            // status fails at once with errorCode HTTP_<status>.
            return status >= 500 && !lastAttempt ? Result.retry() : Result.failure(failed);
        } catch (Exception e) {
            // Any exception, including a bad header string, retries until the last attempt and
            // then fails with status 0.
            return lastAttempt ? Result.failure(output(0, "", "NETWORK_ERROR")) : Result.retry();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * An empty hash or error code is left out of the data instead of being stored as "".
     * httpStatus is always present, and is 0 when no reply was read.
     */
    private static Data output(int httpStatus, String responseSha256, String errorCode) {
        Data.Builder data = new Data.Builder().putInt("httpStatus", httpStatus);
        if (!responseSha256.isEmpty()) data.putString("responseSha256", responseSha256);
        if (!errorCode.isEmpty()) data.putString("errorCode", errorCode);
        return data.build();
    }
}
