/*
 * Decides once per process which directory of web content to serve, then answers WebView asset
 * requests from it. The constructor reads the packaged manifest and rolls back a pending bundle
 * that was never confirmed. It then promotes a newer staged bundle from nextDir to currentDir,
 * moving the old one to previousDir, and records the chosen directory in OtaBundleUpdater's static
 * fields. handle maps request paths to files in that directory, or to packaged assets under
 * "web-bundle/" when none was chosen. With no readable manifest, handle returns null for every
 * request.
 */
package app.main;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import androidx.webkit.WebViewAssetLoader;
import org.json.JSONObject;

/**
 * Serves web content from the active downloaded bundle, falling back to the packaged assets.
 * The bundle directory is chosen once per process.
 */
public final class WebBundleLoader implements WebViewAssetLoader.PathHandler {
    public final Context appContext;
    public final JSONObject manifest;
    public final OtaBundleUpdater bundleManager;
    public final File activeBundleDir;
    public final WebViewAssetLoader.AssetsPathHandler bundleStore;

    public WebBundleLoader(MainActivity activity) {
        appContext = activity.getApplicationContext();
        bundleStore = new WebViewAssetLoader.AssetsPathHandler(appContext);
        JSONObject loadedManifest = null;
        try (InputStream in = appContext.getAssets().open("web-bundle/manifest.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                // Manifest reads are capped at 16 KiB (16,384 bytes). A larger file throws and
                // leaves the manifest null.
                if (out.size() + read > 16 * 1024) throw new IOException("Bundle manifest is too large.");
                out.write(buffer, 0, read);
            }
            loadedManifest = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Without a manifest, bundle requests are not intercepted.
        }
        manifest = loadedManifest;
        bundleManager = manifest == null ? null : new OtaBundleUpdater(appContext, manifest);
        File bundleDir = null;
        if (bundleManager != null) {
            synchronized (bundleManager) {
                // Once chosen, the bundle directory is reused for the rest of the process.
                if (OtaBundleUpdater.otaActive) {
                    // A directory chosen earlier in the process is reused without re-checking
                    // versions.
                    bundleDir = OtaBundleUpdater.lastBundleDir;
                } else {
                    // A pending version that was never confirmed is rolled back and recorded as rejected.
                    if (bundleManager.prefs.getInt("pendingVersion", 0) > 0) {
                        int failedVersion = bundleManager.prefs.getInt("pendingVersion", 0);
                        // On rollback, current is deleted and previous, if present, is renamed
                        // back into its place. The failed version moves from pendingVersion to
                        // rejectedVersion.
                        OtaBundleUpdater.deleteRecursively(bundleManager.currentDir);
                        if (bundleManager.previousDir.isDirectory()) bundleManager.previousDir.renameTo(bundleManager.currentDir);
                        bundleManager.prefs.edit().putInt("pendingVersion", 0)
                                .putInt("rejectedVersion", failedVersion).apply();
                    }
                    int readyVersion = bundleManager.prefs.getInt("readyVersion", 0);
                    File activeDir = bundleManager.getCurrentBundleDir();
                    int packagedVersion = bundleManager.config.optInt("bundleVersion", 0);
                    int activeVersion;
                    try {
                        if (activeDir != null) {
                            JSONObject activeManifest = OtaBundleUpdater.readJsonFile(
                                    new File(activeDir, "manifest.json"));
                            activeVersion = activeManifest.getInt("bundleVersion");
                        } else {
                            activeVersion = 0;
                        }
                    } catch (Exception ignored) {
                        activeVersion = 0;
                    }
                    boolean swapBlocked = false;
                    // Promote a staged bundle newer than both the packaged and the active one.
                    if (readyVersion > Math.max(packagedVersion, activeVersion)
                            && bundleManager.nextDir.isDirectory()) {
                        // The older previous bundle is discarded so the current one can move into
                        // its place.
                        OtaBundleUpdater.deleteRecursively(bundleManager.previousDir);
                        if (!bundleManager.currentDir.isDirectory() ||
                                bundleManager.currentDir.renameTo(bundleManager.previousDir)) {
                            // If renaming next into current fails, the previous bundle is renamed
                            // back into current.
                            if (bundleManager.nextDir.renameTo(bundleManager.currentDir)) {
                                // The previous bundle is kept aside while the new version is pending.
                                bundleManager.prefs.edit().putInt("pendingVersion", readyVersion)
                                        .putInt("readyVersion", 0).apply();
                            } else if (bundleManager.previousDir.isDirectory()) {
                                bundleManager.previousDir.renameTo(bundleManager.currentDir);
                            }
                        } else {
                            // The current bundle could not be moved aside; serve it without
                            // remembering the choice, so the next load retries the swap.
                            swapBlocked = true;
                        }
                    }
                    // Re-read after a possible swap, so bundleDir reflects the promoted bundle.
                    activeDir = bundleManager.getCurrentBundleDir();
                    bundleDir = activeDir;
                    if (!swapBlocked) {
                        // Recorded in static fields so later loaders in this process take the
                        // reuse branch above.
                        OtaBundleUpdater.lastBundleDir = activeDir;
                        OtaBundleUpdater.otaActive = true;
                    }
                }
            }
        }
        activeBundleDir = bundleDir;
    }

    @Override public WebResourceResponse handle(String rawPath) {
        if (manifest == null) return null;
        // Only one leading slash is removed; for example, "/assets/a.js" becomes "assets/a.js".
        String path = rawPath == null ? "" : rawPath.replaceFirst("^/", "");
        String mapped;
        // Entry paths and app routes, such as "" or "tv/radio/fm", map to index.html. The listed
        // static prefixes and files pass through unchanged. Anything else returns null, leaving
        // the request unhandled here.
        if (path.isEmpty() || "/".equals(path) || "index.html".equals(path) || "app.html".equals(path)
                // App routes are served by the single-page entry point.
                || path.startsWith("spotyfa/") || "tv/radio".equals(path)
                || path.startsWith("tv/radio/")) {
            mapped = "index.html";
        }
        else if (path.startsWith("assets/") || path.startsWith("fonts/")
                || path.startsWith("brands/spotyfa/") || path.startsWith("icons/")
                 || "sw.js".equals(path) || "manifest.webmanifest".equals(path)
                 || "favicon.ico".equals(path)) {
            mapped = path;
        } else {
            return null;
        }
        // Paths containing ".." or a backslash are refused before the file system is touched.
        if (mapped.contains("..") || mapped.contains("\\")) return null;
        try {
            // With no chosen directory, requests are served from packaged assets under
            // web-bundle/.
            if (activeBundleDir == null) return bundleStore.handle("web-bundle/" + mapped);
            File file = new File(activeBundleDir, mapped);
            // Canonical paths resolve symlinks. A file resolving outside the bundle directory, or
            // a path that is not a regular file, gets an empty 404.
            if (!file.getCanonicalPath().startsWith(activeBundleDir.getCanonicalPath() + File.separator) ||
                    !file.isFile()) {
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
                        new ByteArrayInputStream(new byte[0]));
            }
            return new WebResourceResponse(mimeTypeFor(mapped), "UTF-8",
                    new FileInputStream(file));
        } catch (Exception ignored) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    public final boolean isFirstPartyOrigin() {
        // Returns false when there is no manifest or the flag is absent.
        return manifest != null && manifest.optBoolean("firstPartyOrigin", false);
    }

    public static String mimeTypeFor(String path) {
        // Common web types are fixed here. Other extensions are looked up with MimeTypeMap, and
        // unknown ones fall back to application/octet-stream.
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".webmanifest")) return "application/manifest+json";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".woff")) return "font/woff";
        String extension = MimeTypeMap.getFileExtensionFromUrl(
                Uri.encode(path, "/"));
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? "application/octet-stream" : mime;
    }
}
