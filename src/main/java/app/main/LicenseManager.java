/*
 * Keeps the app's license and block state. It turns a server status JSON into a StoryOptions
 * snapshot, persists that snapshot in shared preferences, reloads it later and sends cache-version
 * acknowledgements to the server. parseLicenseStatus and parseBlockedResult build the snapshot.
 * saveLicense writes it and posts a CallbackRunnable to the main thread, and loadSavedLicense
 * rebuilds it from the same keys. getInstallationId supplies the per-install id that the
 * acknowledgement carries. Static helpers build the JSON error and billing-result objects.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.spotyfa.app.R;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LicenseManager implements BillingBridge {
    public final Context context;
    public final Object host;
    /**
     * Declared as Object. The methods that read or write settings cast it to SharedPreferences
     * before use.
     */
    public final Object prefs;
    public final Object executor;
    public final Handler mainHandler;
    // Other names callers use for the same parts: handler = mainHandler, store = prefs,
    // owner = context.
    public final Handler handler;
    public final Object store;
    public final Object owner;

    /**
     * License setup: a single-thread executor, a handler on the main looper, the application
     * context and the appbuilder_license_v2 preferences file opened in private mode.
     */
    public LicenseManager(MainActivity activity, AppHostCallbacks host) {
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.context = activity.getApplicationContext();
        this.host = host;
        this.prefs = activity.getSharedPreferences("appbuilder_license_v2", 0);
        this.handler = mainHandler;
        this.store = prefs;
        this.owner = context;
    }

    /**
     * This variant reuses the same fields for billing. It stores the activity as context, the
     * WebView as host, the billing state in prefs and the billing engine in executor.
     */
    public LicenseManager(MainActivity activity, WebView content, BillingState policy, StoreBillingEngineImpl billingEngine) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.context = activity;
        this.host = content;
        this.prefs = policy;
        this.executor = billingEngine;
        this.handler = mainHandler;
        this.store = prefs;
        this.owner = context;
    }

    public String getInstallationId() {
        SharedPreferences configuration = (SharedPreferences) prefs;
        // A saved id is returned first, so once one is written every later call returns the same
        // value.
        String saved = configuration.getString("installation_id", null);
        if (saved != null) return saved;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With an ANDROID_ID, the id is a name-based UUID of its UTF-8 bytes, so the same
        // ANDROID_ID always gives the same id. Without one, a random UUID is used.
        String generated = androidId == null || androidId.isEmpty()
                ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        // apply() writes in the background. The generated value is returned straight away either
        // way.
        configuration.edit().putString("installation_id", generated).apply();
        return generated;
    }

    public StoryOptions parseLicenseStatus(JSONObject root) {
        // Missing fields default to an active, accessible project, so an empty object yields the
        // normal, unblocked banner snapshot.
        String status = root.optString("Status", "Active");
        String projectStatus = root.optString("ProjectStatus", "Active");
        boolean appAccessible = root.optBoolean("AppAccessible", true);
        AppUpdatePayload purgePlan = new AppUpdatePayload(
                root.optLong("CacheVersion", 0L),
                root.optString("CachePurgeScope", "NONE"),
                root.optJSONArray("CachePurgeUrls")
        );
        // The app is blocked if any one of these four conditions holds. For example, Status
        // "Active" with ProjectStatus "deleted" still blocks, because the comparison ignores case.
        boolean blocked = "Suspended".equalsIgnoreCase(status)
                || (!appAccessible)
                || "Archived".equalsIgnoreCase(projectStatus)
                || "Deleted".equalsIgnoreCase(projectStatus);
        if (blocked) {
            String defaultUrl = "https://terms.example/#/terms";
            // firstNonBlank trims and returns the first entry that has non-whitespace text. A
            // blank BlockUrl therefore falls back to BannerUrl, then TermsUrl, then the default.
            String url = firstNonBlank(
                    root.optString("BlockUrl", ""),
                    root.optString("BannerUrl", ""),
                    root.optString("TermsUrl", ""),
                    defaultUrl
            );
            // Suspension is checked first, so a suspended status wins over an archived project.
            // Only this branch lets the server override the block title and text.
            if ("Suspended".equalsIgnoreCase(status)) {
                // Blocked snapshots turn the banner off, keep 24 dismiss hours and carry no purge
                // plan. muted is true here, and saveLicense stores it as "blocked".
                return new StoryOptions(false, "", "", "", 24, null, true,
                        firstNonBlank(
                                root.optString("BlockTitle", ""),
                                root.optString("BannerTitle", ""),
                                context.getString(R.string.app_blocked_suspended_title)
                        ),
                        firstNonBlank(
                                root.optString("BlockText", ""),
                                root.optString("BannerText", ""),
                                context.getString(R.string.app_blocked_suspended_message)
                        ),
                        firstNonBlank(root.optString("BlockUrl", ""), url)
                );
            }
            if ("Archived".equalsIgnoreCase(projectStatus)) {
                return new StoryOptions(false, "", "", "", 24, null, true,
                        context.getString(R.string.app_blocked_archived_title),
                        context.getString(R.string.app_blocked_archived_message),
                        url
                );
            }
            // Reached when AppAccessible is false or the project is deleted, and the status is
            // neither suspended nor archived.
            return new StoryOptions(false, "", "", "", 24, null, true,
                    context.getString(R.string.app_blocked_disabled_title),
                    context.getString(R.string.app_blocked_disabled_message),
                    url
            );
        }
        // optString falls back only when a key is absent or null, so a BannerTitle sent as ""
        // stays empty. The purge plan built above is used only in this unblocked result.
        return new StoryOptions(
                root.optBoolean("ShowBanner", false),
                root.optString("BannerTitle", context.getString(R.string.license_banner_default_title)),
                root.optString("BannerText", context.getString(R.string.license_banner_default_text)),
                root.optString("BannerUrl", "https://terms.example/#/terms"),
                root.optInt("BannerDismissHours", 24),
                purgePlan,
                false,
                "",
                "",
                ""
        );
    }

    /**
     * The keys must stay in step with loadSavedLicense, which reads back every key here except
     * checked_at. The purge plan is not stored, so reloaded snapshots have null in its place.
     */
    public void saveLicense(StoryOptions config) {
        SharedPreferences configuration = (SharedPreferences) prefs;
        configuration.edit()
                .putLong("checked_at", System.currentTimeMillis())
                .putBoolean("show", config.enabled)
                .putString("title", config.label)
                .putString("message", config.subtitle)
                .putString("url", config.source)
                .putInt("dismiss_hours", config.maxItems)
                .putBoolean("blocked", config.muted)
                .putString("block_title", config.prefix)
                .putString("block_message", config.suffix)
                .putString("block_url", config.tag)
                .apply();
        // The callback is posted to the main looper, so it runs on the UI thread after this method
        // returns, even when saveLicense is called from a worker thread.
        mainHandler.post(new CallbackRunnable(this, config, 1));
    }

    /**
     * Null and whitespace-only entries are skipped. With no usable entry, or no arguments at all,
     * the result is the empty string.
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    public StoryOptions parseBlockedResult(JSONObject root) {
        // Only a StatusCode of NotFound, in any case, yields a snapshot. Every other response
        // returns null.
        if (!"NotFound".equalsIgnoreCase(root.optString("StatusCode", ""))) return null;
        String statusMessage = root.optString("StatusMessage", "");
        // A blank StatusMessage falls back to the removed-app resource text. A non-blank message
        // is used as given, without trimming.
        String message = statusMessage.trim().isEmpty()
                ? context.getString(R.string.app_blocked_removed_message)
                : statusMessage;
        return new StoryOptions(false, "", "", "", 24, null, true,
                context.getString(R.string.app_blocked_removed_title),
                message,
                "https://terms.example/#/terms");
    }

    /**
     * Best effort only: every failure, including network and JSON errors, is swallowed and the
     * response body is never read.
     */
    public void sendCacheAck(long cacheVersion) {
        HttpURLConnection connection = null;
        try {
            JSONObject params = new JSONObject()
                    .put("ProjectCode", "sample-project")
                    .put("PackageName", "com.example.app")
                    .put("InstallationId", getInstallationId())
                    .put("CacheVersion", cacheVersion);
            connection = GatewayAddress.post("app_api_public_projectcache_ack", params);
            // Reading the response code makes the request actually complete. The code itself is
            // ignored.
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            // Runs on success and on failure alike, but only if a connection was opened.
            if (connection != null) connection.disconnect();
        }
    }

    public StoryOptions loadSavedLicense() {
        SharedPreferences configuration = (SharedPreferences) prefs;
        // Returns null only when neither show nor blocked was ever saved. A snapshot written by
        // saveLicense has both keys.
        if (!configuration.contains("show") && !configuration.contains("blocked")) return null;
        return new StoryOptions(
                configuration.getBoolean("show", false),
                configuration.getString("title", ""),
                configuration.getString("message", ""),
                configuration.getString("url", "https://terms.example/#/terms"),
                configuration.getInt("dismiss_hours", 24),
                null,
                configuration.getBoolean("blocked", false),
                configuration.getString("block_title", ""),
                configuration.getString("block_message", ""),
                configuration.getString("block_url", "https://terms.example/#/terms")
        );
    }

    /**
     * Builds an object with ok false, a code and a message. A null message becomes "", and if a
     * put fails an empty object is returned instead.
     */
    public static JSONObject errorJson(String code, String message) {
        try {
            JSONObject object = new JSONObject();
            object.put("ok", false);
            object.put("code", code);
            object.put("message", message == null ? "" : message);
            return object;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Wraps a billing result under its request id. A null result is replaced by an INTERNAL error
     * object, so the result field is never null.
     */
    public static JSONObject billingResultJson(String id, JSONObject result) {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("result", result == null ? errorJson("INTERNAL", "Empty billing result.") : result);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
