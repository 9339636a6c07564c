/*
 * Serves the activity as a bridge for three kinds of events: JSON billing requests posted from the
 * page, results from a file chooser, and licence and update states that drive the UI. Billing
 * requests are checked here. They are then either answered at once or posted to the billing
 * handler as operations, and those operations answer through a MultiplexCallback built with the
 * request id. A muted licence state tears down the web content and shows the error panel. An
 * unmuted one updates the banner, may run a cache purge script in the WebView, and reloads home if
 * content had been released. Update states either clear the stop flag, block the UI with a forced
 * update, or show a dialog that can be snoozed.
 */
package app.main;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.spotyfa.app.R;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Receives billing web messages, file chooser results, license state and update state for MainActivity.
public final class AppHostCallbacks implements ActivityResultCallback<ActivityResult>, WebViewCompat.WebMessageListener, ConfigCallback {
    /**
     * Owning activity; each callback reads and changes its views and flags directly.
     */
    public final MainActivity activity;

    public AppHostCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Parses a message shaped as {id, action, args} and routes it by action; requests refused here
     * are answered through the same JavaScriptReplyProxy.
     */
    @Override
    public void onPostMessage(WebView view, WebMessageCompat body,
            Uri sourceUri, boolean mainFrame, JavaScriptReplyProxy callback) {
        // Messages from frames other than the main frame are refused; the reply carries an empty
        // id because the request was never parsed.
        if (!mainFrame) {
            callback.postMessage(BillingBridge.wrapResponse("", BillingBridge.errorJson(
                    "HOST_DENIED", "Billing is only available to the top-level allowed page.")).toString());
            return;
        }
        LicenseManager billing = activity.billingBridge;
        String text = body.getData();
        // Shared by every response path below, including the operations posted to the billing
        // handler.
        PluginResultHandler handler = new PluginResultHandler(8, callback);
        Handler mainHandler = billing.handler;
        // A body with no string data, or one longer than 16384 characters, is not parsed and gets
        // the INVALID_REQUEST reply at the end of the method.
        if (text != null && text.length() <= 16384) {
            String id;
            String action;
            JSONObject args;
            try {
                JSONObject request = new JSONObject(text);
                id = request.optString("id", "").trim();
                action = request.optString("action", "").trim();
                // A missing or non-object args field becomes an empty object, so operations never
                // receive null args.
                if (request.optJSONObject("args") == null) {
                    args = new JSONObject();
                } else {
                    args = request.optJSONObject("args");
                }
                // The trimmed id must be 1 to 128 characters and the action non-empty; for
                // example, an id of only spaces trims to empty and is rejected the same way as
                // malformed JSON.
                if (id.isEmpty() || id.length() > 128 || action.isEmpty()) {
                    throw new IllegalArgumentException("invalid request");
                }
            } catch (Exception e) {
                handler.respond(BillingBridge.wrapResponse("", BillingBridge.errorJson("INVALID_REQUEST", "Billing request is invalid.")));
                return;
            }
            // From here on, answers go through reply, which is built with the request id and the
            // shared handler.
            MultiplexCallback reply = new MultiplexCallback(4, handler, id);
            switch (action) {
                case "queryPurchases":
                    {
                        // Purchase queries run later on the billing handler and answer through
                        // reply from there.
                        mainHandler.post(new ArgumentDispatchRunnable(10, billing, reply));
                        return;
                    }
                case "catalog":
                    try {
                        // The catalog is answered at once from the products array of the store's
                        // JSON snapshot; if the snapshot has no such array, put receives null and
                        // the products key is left out.
                        reply.respond(new JSONObject().put("ok", true)
                                .put("products", ((BillingState) billing.store).toJson().optJSONArray("products")));
                        return;
                    } catch (Exception e) {
                        reply.respond(BillingBridge.errorJson("INTERNAL", "Billing catalog could not be created."));
                        break;
                    }
                case "consume":
                    {
                        // Consume passes operation code 1 and purchase passes 0; both run later on
                        // the billing handler.
                        mainHandler.post(new BillingOperation(billing, args, reply, 1));
                        return;
                    }
                case "purchase":
                    {
                        // Purchases may only start right after a user action in the page.
                        AppNativeController controller = ((MainActivity) billing.owner).nativeController;
                        // A missing controller counts the same as no recent gesture, so the
                        // purchase is refused.
                        if (controller != null && controller.hasRecentUserGesture()) {
                            mainHandler.post(new BillingOperation(billing, args, reply, 0));
                            return;
                        }
                        reply.respond(BillingBridge.errorJson("USER_GESTURE_REQUIRED", "Purchase must start from a recent user action."));
                        return;
                    }
                default:
                    reply.respond(BillingBridge.errorJson("INVALID_REQUEST", "Billing action is not supported."));
                    return;
            }
            return;
        }
        handler.respond(BillingBridge.wrapResponse("", BillingBridge.errorJson("INVALID_REQUEST", "Billing request is invalid.")));
    }

    /**
     * Forwards the chooser's result code and data to the chrome host; if there is no host, the
     * result is dropped.
     */
    @Override
    public void onActivityResult(ActivityResult result) {
        if (activity.webChromeHost != null) {
            activity.webChromeHost.onChooserResult(result.getResultCode(), result.getData());
        }
    }

    /**
     * A muted state replaces all content with an access message and a recheck button. Otherwise
     * the content is marked as not released, the banner is refreshed, a pending cache purge may
     * run, and home is reloaded if content had been released before.
     */
    public void applyLicenseState(StoryOptions banner) {
        if (banner.muted) {
            // isReleased records the teardown; the unmuted branch reads it later to decide whether
            // to reload home.
            activity.isReleased = true;
            activity.cancelPendingTimers();
            activity.webView.stopLoading();
            activity.webViewController.reset();
            activity.webViewController.clear();
            activity.cancelPendingTimers();
            activity.splashView.setVisibility(View.GONE);
            activity.webView.setVisibility(View.GONE);
            activity.findViewById(R.id.license_banner).setVisibility(View.GONE);
            activity.errorTitle.setVisibility(View.GONE);
            activity.retryButton.setText(R.string.retry);
            activity.supportButton.setVisibility(View.GONE);
            // An empty prefix leaves the title hidden; otherwise the prefix becomes the visible
            // title.
            if (banner.prefix.isEmpty()) activity.errorTitle.setVisibility(View.GONE);
            else {
                activity.errorTitle.setText(banner.prefix);
                activity.errorTitle.setVisibility(View.VISIBLE);
            }
            activity.errorText.setText(banner.suffix);
            activity.retryButton.setText(R.string.recheck_access);
            // The support button appears only when the state has a non-empty tag.
            if (banner.tag.isEmpty()) {
                activity.supportButton.setVisibility(View.GONE);
            } else {
                activity.supportButton.setVisibility(View.VISIBLE);
                activity.supportButton.setOnClickListener(new LicenseBannerAction(activity, banner, 0));
            }
            activity.errorPanel.setVisibility(View.VISIBLE);
        } else {
            boolean wasReleased = activity.isReleased;
            activity.isReleased = false;
            View bannerView = activity.findViewById(R.id.license_banner);
            // The banner stays hidden when disabled or while the current time is before the stored
            // dismiss_until. For example, dismiss_until set one hour ahead hides it for that hour,
            // and a missing key reads as 0, which never hides it.
            if (!banner.enabled || System.currentTimeMillis()
                        < ((SharedPreferences) activity.configSyncer.store).getLong("dismiss_until", 0L)) {
                bannerView.setVisibility(View.GONE);
            } else {
                ((TextView) activity.findViewById(R.id.license_banner_title))
                        .setText(banner.label);
                ((TextView) activity.findViewById(R.id.license_banner_text))
                        .setText(banner.subtitle);
                activity.findViewById(R.id.license_banner_action)
                        .setOnClickListener(new LicenseBannerAction(activity, banner, 1));
                activity.findViewById(R.id.license_banner_close)
                        .setOnClickListener(new ClickActionListener(activity, banner, bannerView, 1));
                bannerView.setVisibility(View.VISIBLE);
            }
            // quality carries an optional cache purge directive with a version, a scope and a URL
            // list.
            AppUpdatePayload purge = banner.quality;
            if (purge != null) {
                WebCacheSync cleaner = activity.pageTimer;
                WebView webView = activity.webView;
                ArgumentDispatchRunnable onDone = new ArgumentDispatchRunnable(8, activity, banner);
                JSONArray urls = (JSONArray) purge.urls;
                String scope = (String) purge.scope;
                // Only purge caches for a directive newer than the last one applied.
                if (!cleaner.running && !cleaner.enabled && purge.version > ((SharedPreferences) cleaner.prefs).getLong("applied_version", 0L)) {
                    // A scope other than ALL, or URLS with an empty list, has nothing to delete,
                    // so the directive is finished at once without running a script.
                    if (!"ALL".equals(scope) && (!"URLS".equals(scope) || urls.length() == 0)) {
                        cleaner.finish(purge, onDone);
                    } else {
                        // running is set before the script starts, so a state that arrives in the
                        // meantime fails the check above and skips the purge.
                        cleaner.running = true;
                        // The script reports progress through a uniquely named window property.
                        String marker = "__appbuilderCache_" + UUID.randomUUID().toString().replace("-", "");
                        // The script sets the marker to pending, deletes every cache for ALL or,
                        // for URLS, each cached request whose full URL or path equals a listed
                        // entry, then sets ok or error. The URL list is inlined as its JSON text,
                        // which is also a valid JavaScript array literal. The call itself only
                        // returns 'started', and the marker is handed to ScriptResultCallback.
                        webView.evaluateJavascript("window." + marker
                                + "='pending';(async()=>{try{if(typeof caches!=='undefined'){const names=await caches.keys();"
                                + ("ALL".equals(scope) ? "await Promise.all(names.map(n=>caches.delete(n)));"
                                : "const wanted=" + urls
                                + ";for(const n of names){const c=await caches.open(n);const keys=await c.keys();for(const r of keys){const u=new URL(r.url);if(wanted.some(x=>u.href===x||u.pathname===x))await c.delete(r);}}")
                                + "}window." + marker + "='ok';}catch(e){window." + marker + "='error';}})();'started'",
                                new ScriptResultCallback(cleaner, webView, purge, onDone, marker));
                    }
                }
            }
            // Home is reloaded only when this state ends a release and isStopped is not set.
            if (wasReleased && !activity.isStopped) {
                activity.loadHome();
            }
        }
    }

    /** Every licence state comes from LicenseManager as a StoryOptions. */
    @Override
    public void applyLicenseState(CallbackArgument state) {
        applyLicenseState((StoryOptions) state);
    }

    /**
     * Applies an update check result in one of three ways: no update, a blocking forced update, or
     * an optional dialog.
     */
    public void applyUpdateState(UpdatePrompt prompt) {
        // An update counts only when it is flagged available and its versionCode is above 26; for
        // example, versionCode 26 is treated as no update and clears isStopped.
        boolean available = prompt.available && 26 < prompt.versionCode;
        if (!available) {
            // Clearing isStopped lets a later unmuted licence state reload home again.
            activity.isStopped = false;
        } else if (prompt.mandatory) {
            activity.isStopped = true;
            activity.webViewController.reset();
            activity.webViewController.clear();
            activity.cancelPendingTimers();
            activity.webView.stopLoading();
            // The splash stays visible only when a styled splash is configured and content was
            // never shown.
            activity.splashView.setVisibility(
                    activity.splashConfig != null && activity.splashConfig.hasStyle && !activity.isContentShown
                        ? View.VISIBLE : View.GONE);
            activity.webView.setVisibility(View.GONE);
            activity.errorPanel.setVisibility(View.GONE);
            activity.showForcedUpdate(prompt);
        } else {
            // An optional update is not shown again while the user's snooze for this version lasts.
            SharedPreferences prefsObj = (SharedPreferences) activity.updateChecker.prefs;
            // The dialog shows when the snoozed version differs or the snooze has run out. For
            // example, dismiss_version 30 with a future dismiss_until hides it for version 30 but
            // not for 31.
            if (prefsObj.getInt("dismiss_version", -1) != prompt.versionCode
                        || System.currentTimeMillis() >= prefsObj.getLong("dismiss_until", 0L)) {
                new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(activity.buildUpdateMessage(prompt, false))
                    .setPositiveButton(R.string.update_action, new PromptClickListener(activity, prompt, 1))
                    .setNegativeButton(R.string.update_later, new PromptClickListener(activity, prompt, 2))
                    .show();
            }
        }
    }

}
