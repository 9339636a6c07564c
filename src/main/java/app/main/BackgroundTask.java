/*
 * Runs one of several background jobs, selected by taskId, on the payload object that job expects.
 * The jobs are: closing a popup, resetting an interrupted database migration, deleting a file,
 * timing out a pending native call, injecting a page-enhancement script, running offline sync or a
 * bundle update check, refreshing the license status, checking for an app update, and draining the
 * analytics outbox. The network jobs post JSON and read the reply object stored under the same
 * procedure name. Only a 2xx status is read, and exceptions are swallowed. Results go into
 * SharedPreferences, and some are handed to the main thread through Handler posts.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.bridge.NativeResponse;
import support.PreferencesHolder;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Chooses the branch in run: 0 through 8 pick a specific job, and any other value drains the
     * analytics outbox.
     */
    public final int taskId;
    /**
     * Its runtime type must match taskId: AppWebViewClient, DatabaseBridge, File, PendingCallback,
     * WebViewHolder, OfflineSyncEngine, OtaBundleUpdater, LicenseManager and PreferencesHolder for
     * 0 through 8, and AnalyticsTracker otherwise. In most branches the cast sits outside any try,
     * so a mismatch throws ClassCastException out of run.
     */
    public final Object payload;

    public BackgroundTask(int taskId, Object payload) {
        this.taskId = taskId;
        this.payload = payload;
    }

    /**
     * Sends version code 26 to the version-check procedure and keeps only the first item of the
     * reply. It stores every field plus a checked_at timestamp, then hands an UpdateInfo to the
     * main thread. A network error, a non-2xx status, bad JSON or a missing reply key ends the
     * method silently, and nothing is written or posted.
     */
    private void checkForAppUpdate() {
        PreferencesHolder checker = (PreferencesHolder) payload;
        HttpURLConnection connection = null;
        try {
            JSONObject params = new JSONObject()
                    .put("ProjectCode", "example-com")
                    .put("PackageName", "com.example.app")
                    .put("AppVersionCode", 26);
            // The reply is read back under the proc's name.
            connection = GatewayAddress.post("app_api_public_appversion_check", params);
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                StringBuilder sb = new StringBuilder();
                // Lines are joined without separators, which is harmless here because newlines are
                // only whitespace in JSON.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                // getJSONObject throws if the procedure key is absent, and the outer catch
                // swallows that.
                JSONObject response = new JSONObject(sb.toString()).getJSONObject("app_api_public_appversion_check");
                // The default of true means a reply with no IsError field counts as an error and
                // is ignored.
                if (!response.optBoolean("IsError", true)) {
                    JSONArray items = response.optJSONArray("Items");
                    // A missing or empty Items array leaves the stored update state untouched and
                    // posts nothing.
                    if (items != null && items.length() != 0) {
                        JSONObject item = items.getJSONObject(0);
                        boolean updateAvailable = item.optBoolean("UpdateAvailable", false);
                        boolean force = item.optBoolean("IsForce", false);
                        int targetCode = item.optInt("TargetVersionCode", 0);
                        boolean directDownload;
                        // directDownload is assigned inside the argument list, so the same value
                        // can go into preferences below without reading it back from info.
                        UpdateInfo info = new UpdateInfo(updateAvailable, force, targetCode,
                                item.optString("TargetVersionName", ""),
                                item.optString("ReleaseNotes", ""),
                                item.optString("UpdateUrl", ""),
                                item.optString("DirectDownloadUrl", ""),
                                directDownload = item.optBoolean("IsDirectDownload", false),
                                item.optString("StoreType", "direct"));
                        ((SharedPreferences) checker.prefs).edit()
                                .putLong("checked_at", System.currentTimeMillis())
                                .putBoolean("update_available", updateAvailable)
                                .putBoolean("force", force)
                                .putInt("target_code", targetCode)
                                .putString("target_name", (String) info.targetName)
                                .putString("notes", (String) info.releaseNotes)
                                .putString("url", (String) info.updateUrl)
                                .putString("direct_url", (String) info.directDownloadUrl)
                                .putBoolean("direct_download", directDownload)
                                .putString("store_type", (String) info.storeType)
                                .apply();
                        ((Handler) checker.handler).post(new MainThreadTask(11, checker, info));
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on success and on every caught failure, so the connection is released either
            // way.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0:
                // The popup belongs to the chrome host held in the client's owner field, not to
                // the client itself.
                AppWebChromeHost.closePopup((AppWebChromeHost) ((AppWebViewClient) payload).owner);
                break;
            case 1:
                DatabaseBridge database = (DatabaseBridge) payload;
                try {
                    // The database must be open before its deployment status can be read.
                    database.ensureOpen();
                    // A migration that was cut off leaves the state at "updating"; reset it
                    if ("updating".equals(database.getDeploymentStatus())) {
                        // Row id 1 holds the single deployment state. INSERT OR REPLACE writes it
                        // whether or not it exists, setting idle, clearing deployment_uid and
                        // recording the interruption code as last_error.
                        database.database.execSQL(
                                "INSERT OR REPLACE INTO __ab_deployment_state(id,status,deployment_uid,last_error) VALUES(1,?,?,?)",
                                new Object[]{"idle", null, "DB_MIGRATION_INTERRUPTED"});
                    }
                    database.release();
                } catch (Exception exception) {
                    // Startup failures are only logged, so the task ends normally and the caller
                    // is not told.
                    Log.e("AppLocalDb", "Local database failed to start.", exception);
                }
                break;
            case 2:
                ((File) payload).delete();
                break;
            case 3:
                PendingCallback pending = (PendingCallback) payload;
                // Resolves the waiting caller with a TIMEOUT response instead of leaving it
                // pending.
                pending.complete(NativeResponse.create("TIMEOUT", "Native request timed out.", true));
                break;
            case 4:
                WebViewHolder webView = (WebViewHolder) payload;
                // Hooks date/time/select inputs and tel/mailto/sms links up to the native pickers and URL handler
                String WEBVIEW_JS_SNIPPET = "(function(){"
                        + "if(window.__AppNativeEnhanceInstalled)return;"
                        + "window.__AppNativeEnhanceInstalled=true;"
                        + "function callNative(method,payload){return new Promise(function(resolve){var id='enh_'+Date.now()+'_'+Math.random().toString(36).slice(2,8);"
                        + "var done=function(result){resolve(result&&typeof result==='object'?result:{ok:false});};"
                        + "if(typeof window.__AppNativeComplete==='function'){"
                        + "var prev=window.__AppNativeComplete;"
                        + "window.__AppNativeComplete=function(rid,result){if(rid===id){window.__AppNativeComplete=prev;done(result);return;}prev(rid,result);};"
                        + "}"
                        + "if(typeof window.__AppNativeJava!=='undefined'&&window.__AppNativeJava.invoke){window.__AppNativeJava.invoke(JSON.stringify({id:id,method:method,payload:payload||{}}));return;}"
                        + "if(window.appNativeBridge&&typeof window.appNativeBridge.postMessage==='function'){window.appNativeBridge.postMessage(JSON.stringify({id:id,method:method,payload:payload||{}}));return;}"
                        + "done({ok:false});});}"
                        + "function dispatchInputEvent(el){try{el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}));}catch(e){}}"
                        + "function enhanceDateInput(el){if(el.__nativeEnhanced)return;el.__nativeEnhanced=true;el.addEventListener('click',function(ev){ev.preventDefault();callNative('picker.date',{value:el.value||''}).then(function(res){if(res&&res.ok&&res.data&&res.data.value){el.value=res.data.value;dispatchInputEvent(el);}});},{passive:false});}"
                        + "function enhanceTimeInput(el){if(el.__nativeEnhanced)return;el.__nativeEnhanced=true;el.addEventListener('click',function(ev){ev.preventDefault();callNative('picker.time',{value:el.value||''}).then(function(res){if(res&&res.ok&&res.data&&res.data.value){el.value=res.data.value;dispatchInputEvent(el);}});},{passive:false});}"
                        + "function enhanceDateTimeInput(el){if(el.__nativeEnhanced)return;el.__nativeEnhanced=true;el.addEventListener('click',function(ev){ev.preventDefault();callNative('picker.dateTime',{value:el.value||''}).then(function(res){if(res&&res.ok&&res.data&&res.data.value){el.value=res.data.value;dispatchInputEvent(el);}});},{passive:false});}"
                        + "function enhanceSelect(el){if(el.__nativeEnhanced||!el.options||el.options.length===0)return;el.__nativeEnhanced=true;el.addEventListener('mousedown',function(ev){ev.preventDefault();});el.addEventListener('click',function(ev){ev.preventDefault();var items=[];for(var i=0;i<el.options.length;i++){var o=el.options[i];items.push({value:o.value,label:o.text||o.label||o.value});}callNative('picker.select',{title:el.getAttribute('data-native-title')||'',value:el.value,items:items}).then(function(res){if(res&&res.ok&&res.data&&res.data.value){el.value=res.data.value;dispatchInputEvent(el);}});},{passive:false});}"
                        + "function enhanceLink(el){if(el.__nativeLinkEnhanced)return;el.__nativeLinkEnhanced=true;el.addEventListener('click',function(ev){var href=(el.getAttribute('href')||'').trim();if(!href)return;var scheme=href.split(':')[0].toLowerCase();if(scheme==='tel'||scheme==='mailto'||scheme==='sms'){ev.preventDefault();callNative('openUrl',{url:href,mode:'system'});}});}"
                        + "function scan(root){if(!root||!root.querySelectorAll)return;root.querySelectorAll('input[type=date]').forEach(enhanceDateInput);root.querySelectorAll('input[type=time]').forEach(enhanceTimeInput);root.querySelectorAll('input[type=datetime-local]').forEach(enhanceDateTimeInput);root.querySelectorAll('select').forEach(enhanceSelect);root.querySelectorAll('a[href^=\"tel:\"],a[href^=\"mailto:\"],a[href^=\"sms:\"]').forEach(enhanceLink);}"
                        + "window.__AppNativeEnhance={rescan:function(){scan(document);},scan:scan};"
                        + "scan(document);"
                        + "try{var obs=new MutationObserver(function(m){m.forEach(function(r){r.addedNodes.forEach(function(n){if(n.nodeType===1){scan(n);}});});});obs.observe(document.documentElement,{childList:true,subtree:true});}catch(e){}"
                        + "})();";
                // The null callback means the script's return value is discarded.
                webView.webView.evaluateJavascript(WEBVIEW_JS_SNIPPET, null);
                break;
            case 5:
                OfflineSyncEngine syncEngine = (OfflineSyncEngine) payload;
                try {
                    // Failures are swallowed so a broken sync does not escape run on the worker
                    // thread.
                    syncEngine.syncPending();
                } catch (Exception ignored) {
                }
                break;
            case 6:
                OtaBundleUpdater updater = (OtaBundleUpdater) payload;
                try {
                    // Update-check failures are swallowed for the same reason, and no result is
                    // reported here.
                    updater.checkForUpdate();
                } catch (Exception ignored) {
                }
                break;
            case 7:
                LicenseManager billing = (LicenseManager) payload;
                SharedPreferences prefs = (SharedPreferences) billing.prefs;
                // Zero is the default, so an acknowledgement is sent only once a cache version has
                // been applied and recorded.
                long appliedVersion = prefs.getLong("applied_cache_version", 0L);
                if (appliedVersion > 0L) {
                    billing.sendCacheAck(appliedVersion);
                }
                HttpURLConnection connection = null;
                // The outer try only guarantees disconnect, while the inner catch supplies the
                // cached-license fallback.
                try {
                    try {
                        JSONObject params = new JSONObject()
                                .put("ProjectCode", "example-com")
                                .put("PackageName", "com.example.app")
                                .put("InstallationId", billing.getInstallationId())
                                .put("AppliedCacheVersion", prefs.getLong("applied_cache_version", 0L));
                        connection = GatewayAddress.post("app_api_public_projectlicense_status", params);
                        int status = connection.getResponseCode();
                        if (status >= 200 && status < 300) {
                            StringBuilder sb = new StringBuilder();
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                            }
                            JSONObject response = new JSONObject(sb.toString()).getJSONObject("app_api_public_projectlicense_status");
                            // The default of true sends a reply without IsError down the error
                            // path, where it may still describe a blocked license. A null parse
                            // result saves nothing.
                            if (response.optBoolean("IsError", true)) {
                                StoryOptions blocked = billing.parseBlockedResult(response);
                                if (blocked != null) {
                                    billing.saveLicense(blocked);
                                }
                            } else {
                                JSONArray items = response.optJSONArray("Items");
                                if (items != null && items.length() != 0) {
                                    // Only the first item is used, and it is saved without a null
                                    // check on the parsed status.
                                    StoryOptions status2 = billing.parseLicenseStatus(items.getJSONObject(0));
                                    billing.saveLicense(status2);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // Network check failed: fall back to the last saved license
                        StoryOptions cached = billing.loadSavedLicense();
                        // Only a thrown exception reaches this fallback; a non-2xx status just
                        // ends the task. With no saved license, no callback is posted.
                        if (cached != null) {
                            // The cached license is delivered on the main handler as callback type
                            // 0.
                            billing.mainHandler.post(new CallbackRunnable(billing, cached, 0));
                        }
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            case 8:
                checkForAppUpdate();
                break;
            default:
                // Sends up to ten queued behavior events, oldest first
                AnalyticsTracker tracker = (AnalyticsTracker) payload;
                // Sends at most ten events per run, always working on the head of the outbox. It
                // returns early when the outbox is empty, when the head is not yet due, or after a
                // failed send has been rescheduled.
                for (int attempt = 0; attempt < 10; attempt++) {
                    JSONObject event;
                    // Locking the tracker guards loading and saving the outbox. The lock is
                    // released during the network call, so the head is loaded again afterwards.
                    synchronized (tracker) {
                        JSONArray outbox = tracker.loadOutbox();
                        if (outbox.length() == 0) {
                            return;
                        }
                        event = outbox.optJSONObject(0);
                        // A head entry that is not a JSON object cannot be sent, so it is dropped
                        // and the next entry is tried.
                        if (event == null) {
                            outbox.remove(0);
                            tracker.saveOutbox(outbox);
                            continue;
                        }
                        long nextAttempt = event.optLong("NextAttemptAt", 0L);
                        // A head still in backoff blocks the whole drain, and later events wait
                        // behind it.
                        if (nextAttempt > System.currentTimeMillis()) {
                            return;
                        }
                    }
                    Context context = (Context) tracker.context;
                    boolean delivered = false;
                    HttpURLConnection trackConnection = null;
                    try {
                        JSONObject params = new JSONObject()
                                .put("AppId", "com.example.app")
                                .put("ProjectCode", "example-com")
                                .put("InstallationId", (String) tracker.installationId)
                                .put("EventId", event.optString("EventId"))
                                .put("EventName", event.optString("EventName"))
                                .put("OccurredAtUtc", event.optString("OccurredAtUtc"))
                                .put("PropertiesJson", event.optString("PropertiesJson"))
                                .put("ConsentState", context.getSharedPreferences("motomg_usage", 0).getString("behavior_consent_level", "Analytics"))
                                .put("AppVersionName", "5.7.10")
                                .put("AppVersionCode", 26);
                        String customerReference = context.getSharedPreferences("motomg_usage", 0).getString("customer_reference", "");
                        // The customer reference is attached only when it is non-empty and consent
                        // is Marketing, compared case-insensitively.
                        if (!customerReference.isEmpty() && "Marketing".equalsIgnoreCase(params.optString("ConsentState"))) {
                            params.put("CustomerReference", customerReference);
                        }
                        // The params are wrapped under the procedure name together with Page 1 and
                        // PageSize 1.
                        String bodyText = new JSONObject().put("app_api_public_appbehavior_track", new JSONObject().put("Page", 1).put("PageSize", 1).put("params", params)).toString();
                        // This request is built by hand with 5-second connect and read timeouts
                        // and its own project-key headers.
                        trackConnection = (HttpURLConnection) new URL(GatewayAddress.url()).openConnection();
                        trackConnection.setRequestMethod("POST");
                        trackConnection.setConnectTimeout(5000);
                        trackConnection.setReadTimeout(5000);
                        trackConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        trackConnection.setRequestProperty("Accept", "application/json");
                        trackConnection.setRequestProperty("X-Project-Key", "app");
                        trackConnection.setRequestProperty("X-Backoffice-Project-Key", "app");
                        trackConnection.setDoOutput(true);
                        try (OutputStream output = trackConnection.getOutputStream()) {
                            output.write(bodyText.getBytes(StandardCharsets.UTF_8));
                        }
                        int status = trackConnection.getResponseCode();
                        if (status >= 200 && status < 300) {
                            InputStream input = trackConnection.getInputStream();
                            StringBuilder sb = new StringBuilder();
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                            }
                            JSONObject response = new JSONObject(sb.toString()).optJSONObject("app_api_public_appbehavior_track");
                            // Success needs StatusCode equal to Success, ignoring case, and
                            // IsError explicitly false; anything else counts as undelivered.
                            if (response != null && "Success".equalsIgnoreCase(response.optString("StatusCode")) && !response.optBoolean("IsError", true)) {
                                delivered = true;
                            }
                        }
                    } catch (Exception ignored) {
                        // Counted as a failed delivery below
                    } finally {
                        if (trackConnection != null) {
                            trackConnection.disconnect();
                        }
                    }
                    if (delivered) {
                        synchronized (tracker) {
                            JSONArray outbox = tracker.loadOutbox();
                            // Removes the head entry, which is the event just sent.
                            outbox.remove(0);
                            tracker.saveOutbox(outbox);
                        }
                    } else {
                        synchronized (tracker) {
                            JSONArray outbox = tracker.loadOutbox();
                            JSONObject failed = outbox.optJSONObject(0);
                            if (failed != null) {
                                // Retry delay is the minimum of 300000 and 5000·2^attempts ms.
                                // Attempts 0 gives 5 s, then 1 gives 10 s, 2 gives 20 s and 3
                                // gives 40 s. When attempts is 4, nextAttemptCount reaches 5 and
                                // the event is dropped, so each event is sent at most five times.
                                int attempts = failed.optInt("Attempts", 0);
                                int nextAttemptCount = attempts + 1;
                                if (nextAttemptCount >= 5) {
                                    outbox.remove(0);
                                } else {
                                    try {
                                        // Exponential backoff from 5 seconds, capped at 5 minutes
                                        long retry = System.currentTimeMillis() + (long) Math.min(300000L, Math.pow(2, attempts) * 5000.0);
                                        failed.put("Attempts", nextAttemptCount).put("NextAttemptAt", retry);
                                    } catch (Exception e) {
                                        // If the retry fields cannot be written, the event is
                                        // dropped rather than kept without a schedule.
                                        outbox.remove(0);
                                    }
                                }
                                tracker.saveOutbox(outbox);
                                // Stops the drain after a failure, and the remaining events wait
                                // for a later run.
                                return;
                            } else {
                                // An empty or non-object head is removed and the loop moves on.
                                outbox.remove(0);
                                tracker.saveOutbox(outbox);
                            }
                        }
                    }
                }
                break;
        }
    }

}
