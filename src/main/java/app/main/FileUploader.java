/*
 * Fetches files over HTTPS through the platform DownloadManager, and sends local files by HTTPS
 * PUT on worker threads. A download is enqueued and then polled by id through queryDownload, which
 * also hashes a finished local file. An upload is registered in the shared uploads map under a
 * random id. Its worker thread carries a TransferTask whose JSON state uploadFile updates with
 * progress and completion, so callers read status from that map. Both paths use computeSha256.
 */
package app.main;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileUploader {
    /**
     * Limit on entries in uploads. Finished entries are pruned only once this limit is reached.
     */
    private static final int MAX_ACTIVE_UPLOADS = 100;
    public static final ConcurrentHashMap<String, TransferTask> uploads =
            new ConcurrentHashMap<>();

    public static JSONObject startDownload(Context context, JSONObject request) throws IOException, NoSuchAlgorithmException, JSONException {
        String urlValue = request.optString("url", "").trim();
        if (!urlValue.startsWith("https://")) {
            throw new IllegalArgumentException("Only HTTPS downloads are supported.");
        }
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my report?.pdf" becomes "my_report_.pdf". Without a fileName, a timestamped name is
        // used. The result is both the notification title and the stored file name.
        String fileName = request.optString(
                "fileName",
                "download-" + System.currentTimeMillis()).replaceAll("[^A-Za-z0-9._-]", "_");
        DownloadManager manager = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        if (manager == null) throw new IllegalStateException("Download service unavailable.");
        DownloadManager.Request download = new DownloadManager.Request(Uri.parse(urlValue))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request
                        .VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                        context,
                        Environment.DIRECTORY_DOWNLOADS,
                        fileName);
        long id = manager.enqueue(download);
        // Right after enqueue the reported state is usually still running, so callers poll
        // queryDownload with the returned id.
        return queryDownload(context, id);
    }

    public static JSONObject queryDownload(Context context, long id) throws IOException, NoSuchAlgorithmException, JSONException {
        DownloadManager manager = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        if (manager == null) throw new IllegalStateException("Download service unavailable.");
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            JSONObject result = new JSONObject().put("id", id);
            // An id the manager does not know gives state "missing" rather than an error.
            if (cursor == null || !cursor.moveToFirst()) return result.put("state", "missing");
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_STATUS));
            // Pending and paused downloads also map to "running"; only success and failure get
            // their own states.
            result.put("state", status == DownloadManager.STATUS_SUCCESSFUL
                    ? "completed"
                    : status == DownloadManager.STATUS_FAILED ? "failed" : "running");
            result.put("bytesDownloaded", cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
            result.put("bytesTotal", cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
            int localUriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            if (localUriColumn >= 0) {
                String localUri = cursor.getString(localUriColumn);
                result.put("localUri", localUri);
                if (status == DownloadManager.STATUS_SUCCESSFUL
                        && localUri != null
                        && localUri.startsWith("file://")) {
                    result.put(
                            "sha256",
                            computeSha256(Uri.parse(localUri).getPath()));
                }
            }
            return result;
        }
    }

    public static JSONObject startUpload(JSONObject request) throws JSONException {
        String urlValue = request.optString("url", "").trim();
        String fileUri = request.optString("fileUri", "").trim();
        if (!urlValue.startsWith("https://") || !fileUri.startsWith("file://")) {
            throw new IllegalArgumentException("HTTPS url and fileUri are required.");
        }
        // At the limit, entries whose state is not "running" are dropped. The two-argument remove
        // deletes an entry only if it still maps to the same task. If all 100 are running, the
        // second check rejects the request.
        if (uploads.size() >= MAX_ACTIVE_UPLOADS) {
            for (Map.Entry<String, TransferTask> entry : uploads.entrySet()) {
                if (!"running".equals(entry.getValue().state.optString("state", ""))) {
                    uploads.remove(entry.getKey(), entry.getValue());
                }
            }
        }
        if (uploads.size() >= MAX_ACTIVE_UPLOADS) {
            throw new IllegalStateException("Too many active uploads.");
        }
        String id = UUID.randomUUID().toString();
        TransferTask task = new TransferTask(id);
        uploads.put(id, task);
        // The thread name uses the first eight characters of the id, which ties log output to the
        // upload.
        Thread worker = new Thread(
                new UploadTask(fileUri, task, urlValue, 2),
                "appbuilder-upload-" + id.substring(0, 8));
        // The thread is stored on the task before start, so it is already set when the worker
        // begins.
        task.thread = worker;
        worker.start();
        // Returns a copy parsed from the state text, so the caller never holds the live object
        // that the worker keeps changing.
        return new JSONObject(task.state.toString());
    }

    public static String computeSha256(String filePath) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int read;
            // Reads to end of stream in 8 KB chunks and skips zero-length reads. Each digest byte
            // becomes two lowercase hex digits, giving 64 characters.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(String.format("%02x", value));
        return result.toString();
    }

    public static void uploadFile(
            File file,
            String destination,
            TransferTask task) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        if (!file.isFile()) throw new IllegalArgumentException(
                "fileUri does not point to a file.");
        HttpURLConnection connection = (HttpURLConnection) new URL(destination).openConnection();
        // The open connection is published on the task and cleared again in finally.
        task.connection = connection;
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            // Fixed-length mode sends a Content-Length equal to the file size and streams the body
            // instead of buffering it all in memory.
            connection.setFixedLengthStreamingMode(file.length());
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(120_000);
            // Redirects are not followed, so a 3xx answer falls into the non-2xx failure below.
            connection.setInstanceFollowRedirects(false);
            byte[] buffer = new byte[8192];
            long uploaded = 0;
            try (InputStream input = new FileInputStream(file);
                    OutputStream output = connection.getOutputStream()) {
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) continue;
                    // Cancellation is checked before each chunk is written and once more after the
                    // streams close. Progress is updated per chunk: a 20,000-byte file reports
                    // 8,192, then 16,384, then 20,000.
                    if (task.cancelled) throw new InterruptedException("Upload cancelled.");
                    output.write(buffer, 0, read);
                    uploaded += read;
                    task.state.put("bytesUploaded", uploaded).put("bytesTotal", file.length());
                }
            }
            if (task.cancelled) throw new InterruptedException("Upload cancelled.");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Upload failed with HTTP " + code);
            }
            // The hash is computed from the file on disk only after the server has accepted the
            // body with a 2xx code.
            task.state.put("state", "completed").put(
                    "sha256",
                    computeSha256(file.getAbsolutePath()));
        } finally {
            task.connection = null;
            connection.disconnect();
        }
    }
}
