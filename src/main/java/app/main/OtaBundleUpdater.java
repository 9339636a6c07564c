package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Over-the-air updates of the web bundle. Bundles live in files/web-bundle-ota: "current" is
 * served, "previous" is kept while a new version is pending, and "next" holds a downloaded version
 * that WebBundleLoader promotes at the next start. The prefs keep readyVersion (downloaded),
 * pendingVersion (promoted, not yet confirmed by the page) and rejectedVersion (rolled back).
 *
 * checkForUpdate reads the bundle's manifest field "updateUrl" (https; the system property
 * app.bundle.url overrides it for a run): a JSON manifest with
 * bundleVersion and "files", paths relative to that URL, each fetched into the new bundle.
 */
public final class OtaBundleUpdater {
    /**
     * The system property that points a run or a test at another bundle server (e.g. stubs/bundle on
     * 127.0.0.1); without it the manifest's own https address is used.
     */
    public static final String PROPERTY = "app.bundle.url";

    /** Set once the bundle directory for this process is chosen. */
    public static volatile boolean otaActive;
    public static volatile File lastBundleDir;

    public final SharedPreferences prefs;
    public final File currentDir;
    public final File previousDir;
    public final File nextDir;
    public final JSONObject config;
    public final AtomicBoolean running = new AtomicBoolean(false);

    public OtaBundleUpdater(Context context, JSONObject config) {
        this.config = config;
        this.prefs = context.getSharedPreferences("appbuilder_web_bundle_ota", Context.MODE_PRIVATE);
        File root = new File(context.getFilesDir(), "web-bundle-ota");
        this.currentDir = new File(root, "current");
        this.previousDir = new File(root, "previous");
        this.nextDir = new File(root, "next");
    }

    /** The downloaded bundle in use, or null when the packaged assets are served. */
    public File getCurrentBundleDir() {
        return new File(currentDir, "manifest.json").isFile() ? currentDir : null;
    }

    public static JSONObject readJsonFile(File file) throws IOException, org.json.JSONException {
        try (InputStream in = new FileInputStream(file)) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return !file.exists() || file.delete();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static byte[] fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads a newer bundle into "next" and records it as readyVersion. A version not newer than
     * the packaged, active and ready ones, or one rolled back before, is skipped. Runs on the
     * "appbuilder-web-bundle-update" thread and clears running when done.
     */
    public void checkForUpdate() {
        try {
            String updateUrl = System.getProperty(PROPERTY, config.optString("updateUrl", ""));
            if (!updateUrl.startsWith("https://") && System.getProperty(PROPERTY) == null) {
                return;
            }
            URL base = new URL(updateUrl);
            JSONObject remote = new JSONObject(new String(fetch(base), StandardCharsets.UTF_8));
            int version = remote.optInt("bundleVersion", 0);
            int known = Math.max(config.optInt("bundleVersion", 0), prefs.getInt("readyVersion", 0));
            File active = getCurrentBundleDir();
            if (active != null) {
                known = Math.max(known, readJsonFile(new File(active, "manifest.json")).optInt("bundleVersion", 0));
            }
            if (version <= known || version == prefs.getInt("rejectedVersion", 0)) {
                return;
            }
            File staging = new File(nextDir.getParentFile(), "staging");
            deleteRecursively(staging);
            JSONArray files = remote.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                String path = files.getString(i).replaceFirst("^/", "");
                if (path.isEmpty() || path.contains("..") || path.contains("\\")) {
                    throw new IOException("Bad bundle path: " + path);
                }
                File target = new File(staging, path);
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(fetch(new URL(base, path)));
                }
            }
            staging.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(staging, "manifest.json"))) {
                out.write(remote.toString().getBytes(StandardCharsets.UTF_8));
            }
            synchronized (this) {
                deleteRecursively(nextDir);
                if (!staging.renameTo(nextDir)) {
                    throw new IOException("Bundle could not be staged");
                }
                prefs.edit().putInt("readyVersion", version).apply();
            }
        } catch (Exception e) {
            Log.w("AppWebBundle", "Bundle update failed", e);
        } finally {
            running.set(false);
        }
    }
}
