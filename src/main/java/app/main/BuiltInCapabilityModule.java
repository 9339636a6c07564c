/*
 * Routes native requests from the web bridge to handlers for analytics consent, background tasks,
 * biometric and passkey sign-in, file transfers, and a broad set of general UI and device actions,
 * choosing the family by the integer kind given at construction. canHandle and handle branch on
 * kind in the same order, so an instance answers only the method prefixes its kind claims. The
 * host object is cast to MainActivity for kinds 0 to 3 and to NativeBridge for any other kind.
 * Every path ends by passing a success or error NativeResponse to the responder, synchronously or
 * later from an asynchronous callback. Unknown methods answer CAPABILITY_UNAVAILABLE.
 */
package app.main;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.CancellationSignal;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.exceptions.ClearCredentialProviderConfigurationException;
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;

import com.spotyfa.app.R;

import app.bridge.NativeResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one request family, fixed by kind; several instances with different kinds
 * together cover the whole method space.
 */
public final class BuiltInCapabilityModule
    implements CapabilityModule
{
    /**
     * Selects the family: 0 analytics, 1 background tasks, 2 biometric, credentials and passkeys,
     * 3 transfers, and any other value the general bridge methods; both canHandle and handle read
     * it.
     */
    public final int kind;
    /**
     * Cast without a check on each request, so it must be a MainActivity for kinds 0 to 3 and a
     * NativeBridge otherwise, or a ClassCastException is thrown.
     */
    public final Object host;

    /**
     * When the activity has no tracker, all four analytics methods succeed with an empty object
     * instead of failing, so the page cannot tell a missing tracker from a quiet success.
     */
    private void handleAnalytics(NativeRequest request, NativeResponder responder) {
      AnalyticsTracker analyticsTracker = ((MainActivity)this.host).analytics;
      String currentMethod = request.method;
      switch (currentMethod) {
        case "analytics.track":
          // A missing eventName becomes an empty string; the tracker signals failure by putting an
          // errorCode key in its result, not by throwing.
          JSONObject results = (analyticsTracker == null) ? new JSONObject() : analyticsTracker.track(request.payload.optString("eventName", ""), request.payload.optJSONObject("properties"));
          // The error code comes from the tracker, while the message is one fixed text for every
          // track failure.
          if (results.has("errorCode")) {
            responder.onResult(NativeResponse.error(results.optString("errorCode"), "\u0631\u0648\u06cc\u062f\u0627\u062f \u0631\u0641\u062a\u0627\u0631 \u062b\u0628\u062a \u0646\u0634\u062f\u061b \u0631\u0636\u0627\u06cc\u062a \u0648 \u0642\u0627\u0644\u0628 \u062f\u0627\u062f\u0647 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f.", true));
          } else {
            responder.onResult(NativeResponse.success(results));
          } 
          break;
        case "analytics.getState":
          responder.onResult(NativeResponse.success((analyticsTracker == null) ? new JSONObject() : analyticsTracker.getConsentStatus()));
          break;
        case "analytics.setConsent":
          JSONObject logic;
          if (analyticsTracker == null) {
            logic = new JSONObject();
          } else {
            // granted defaults to false, so a payload without it withdraws consent and clears the
            // stored reference and outbox.
            boolean granted = request.payload.optBoolean("granted", false);
            String level = request.payload.optString("level", "Analytics");
            // Locks on the tracker so consent changes and identify calls on the same preferences
            // file do not interleave with each other.
            synchronized (analyticsTracker) {
              // Normalises the level to one of two values: "marketing" or "MARKETING" become
              // "Marketing", and any other text, such as "Full" or an empty string, becomes
              // "Analytics".
              String consentLevel = "Marketing".equalsIgnoreCase(level) ? "Marketing" : "Analytics";
              ((Context)analyticsTracker.context).getSharedPreferences("motomg_usage", 0).edit()
                  .putBoolean("behavior_consent", granted).putString("behavior_consent_level", consentLevel)
                  .apply();
              if (!granted) {
                // withdrawing consent drops the stored reference and queued events
                ((Context)analyticsTracker.context).getSharedPreferences("motomg_usage", 0).edit()
                    .remove("customer_reference").remove("behavior_outbox").apply();
                int syncState = AppMqttPushService.syncState;
              }
              // put can throw JSONException; the fallback still reports success, just with an
              // empty object.
              try {
                logic = new JSONObject().put("granted", granted).put("level", consentLevel);
              } catch (Exception e) {
                logic = new JSONObject();
              }
            }
          }
          responder.onResult(NativeResponse.success(logic));
          break;
        case "analytics.identify":
          JSONObject res;
          if (analyticsTracker == null) {
            res = new JSONObject();
          } else {
            // A missing customerReference becomes an empty string, which then fails the length
            // check below.
            String customerReference = request.payload.optString("customerReference", "");
            synchronized (analyticsTracker) {
              // The reference is trimmed before validation and storage, so "  abc  " is stored as
              // "abc".
              String reference = (customerReference == null) ? "" : customerReference.trim();
              // Reads the same preferences file that analytics.setConsent writes, so identify sees
              // the consent level recorded there.
              SharedPreferences preferences = ((Context)analyticsTracker.context)
                  .getSharedPreferences("motomg_usage", 0);
              // a customer reference is only accepted with marketing consent
              if (preferences.getBoolean("behavior_consent", false) && "Marketing"
                  .equalsIgnoreCase(preferences.getString("behavior_consent_level", "Analytics"))) {
                // Accepts 1 to 128 characters after trimming and rejects any carriage return or
                // line feed; (?s) lets the dots span line breaks so a break anywhere matches, e.g.
                // "a\nb" fails while "cust-42" passes.
                if (!reference.isEmpty() && reference.length() <= 128 && !reference.matches("(?s).*[\\r\\n].*")) {
                  preferences.edit().putString("customer_reference", reference).apply();
                  int syncState = AppMqttPushService.syncState;
                  // Replies with the tracker's current consent status; apply() updates the
                  // in-memory preferences at once, so the new reference is visible before the disk
                  // write finishes.
                  res = analyticsTracker.getConsentStatus();
                } else {
                  res = AnalyticsTracker.errorResult("INVALID_CUSTOMER_REFERENCE");
                }
              } else {
                // Without stored consent at the Marketing level, the reference is refused even if
                // it is well formed.
                res = AnalyticsTracker.errorResult("MARKETING_CONSENT_REQUIRED");
              }
            }
          }
          // Both INVALID_CUSTOMER_REFERENCE and MARKETING_CONSENT_REQUIRED reach the page with the
          // same message; only the code tells them apart.
          if (res.has("errorCode")) {
            responder.onResult(NativeResponse.error(res.optString("errorCode"), "\u0634\u0646\u0627\u0633\u0647 \u0645\u0634\u062a\u0631\u06cc \u0641\u0642\u0637 \u067e\u0633 \u0627\u0632 \u0631\u0636\u0627\u06cc\u062a \u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.", true));
          } else {
            responder.onResult(NativeResponse.success(res));
          } 
          break;
        default:
          responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
          break;
      } 
    }

    /**
     * Stores the family selector and its host; neither field changes afterwards.
     */
    public BuiltInCapabilityModule(int kind, Object host) {
      this.kind = kind;
      this.host = host;
    }

    /**
     * Credential Manager and BiometricPrompt calls finish asynchronously: the reply is sent later
     * on the main executor by CredentialCallback or BiometricCallback, not by this method. The
     * availability queries reply at once.
     */
    private void handleBiometric(NativeRequest request, PluginResultHandler responder) throws JSONException {
      final MainActivity activity = (MainActivity)this.host;
      String method = request.method;
      JSONObject payload = request.payload;
      switch (method) {
        case "passkey.create":
          // requestJson is trimmed and must be between 1 and 65536 characters; a longer or empty
          // value is rejected before the provider is created.
          String createRequestJson = payload.optString("requestJson", "").trim();
          if (createRequestJson == null || createRequestJson.isEmpty() || createRequestJson.length() > 65536) {
            responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "A passkey creation request is required.", true));
            break;
          } 
          CreatePublicKeyCredentialRequest createRequest = new CreatePublicKeyCredentialRequest(createRequestJson);
          CancellationSignal cancellation = new CancellationSignal();
          Executor createExecutor = ContextCompat.getMainExecutor(activity);
          // The integer given to CredentialCallback differs by operation (4 create, 5 get, 3
          // clear); its meaning is defined by that class.
          CredentialCallback createCallback = new CredentialCallback(responder, 4);
          CredentialManager provider = CredentialManager.create(activity);
          // A missing provider is reported through the same callback used for asynchronous errors,
          // so the page gets exactly one reply in either case.
          if (provider == null) {
            createCallback.onError(new CreateCredentialProviderConfigurationException("createCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"));
            break;
          } 
          // Watch devices are answered with an unsupported error before createCredentialAsync is
          // ever called.
          if (activity.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
            createCallback.onError(new CreateCredentialUnsupportedException("createCredential is not supported on this device"));
            break;
          } 
          // The result or error arrives on the main thread through createCallback.
          provider.createCredentialAsync(activity, createRequest, cancellation, createExecutor, createCallback);
          break;
        case "passkey.get":
          String passkeyRequestJson = payload.optString("requestJson", "").trim();
          // Same bounds as creation: 1 to 65536 characters after trimming.
          if (passkeyRequestJson == null || passkeyRequestJson.isEmpty() || passkeyRequestJson.length() > 65536) {
            responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "A passkey request is required.", true));
            break;
          } 
          ArrayList<CredentialOption> arrayList = new ArrayList<>();
          // The get request carries a single public-key option built from the page's JSON.
          arrayList.add(new GetPublicKeyCredentialOption(passkeyRequestJson));
          GetCredentialRequest getRequest = new GetCredentialRequest(arrayList);
          CancellationSignal getCancellation = new CancellationSignal();
          Executor getExecutor = ContextCompat.getMainExecutor(activity);
          CredentialManagerCallback getCallback = new CredentialCallback(responder, 5);
          CredentialManager getProvider = CredentialManager.create(activity);
          if (getProvider == null) {
            getCallback.onError(new GetCredentialProviderConfigurationException("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"));
            break;
          } 
          getProvider.getCredentialAsync(activity, getRequest, getCancellation, getExecutor, getCallback);
          break;
        case "credentials.clearState":
          // Asks credential providers to clear any stored sign-in state; it takes no parameters
          // from the payload.
          ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
          CancellationSignal clearCancellation = new CancellationSignal();
          Executor executor = ContextCompat.getMainExecutor(activity);
          CredentialManagerCallback resultCallback = new CredentialCallback(responder, 3);
          CredentialManager clearProvider = CredentialManager.create(activity);
          if (clearProvider == null) {
            resultCallback.onError(new ClearCredentialProviderConfigurationException());
            break;
          } 
          clearProvider.clearCredentialStateAsync(clearRequest, clearCancellation, executor, resultCallback);
          break;
        case "biometric.isAvailable":
          BiometricManager biometric = BiometricManager.from(activity);
          // Passes when either a strong biometric or a device credential (PIN, pattern or
          // password) can be used; method is then reported as "biometric" even if only a device
          // credential is set up.
          boolean available = (biometric.canAuthenticate(Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS);
          responder.onResult(NativeResponse.success((new JSONObject()).put("available", available).put("method", available ? "biometric" : "none")));
          break;
        case "biometric.getSupportedTypes":
          BiometricManager supportedBiometrics = BiometricManager.from(activity);
          JSONArray types = new JSONArray();
          // Each authenticator is checked on its own, so the list can hold both entries, one of
          // them, or none.
          if (supportedBiometrics.canAuthenticate(Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS)
            types.put("biometric"); 
          if (supportedBiometrics.canAuthenticate(Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS)
            types.put("deviceCredential"); 
          responder.onResult(NativeResponse.success((new JSONObject()).put("types", types)));
          break;
        case "biometric.authenticate":
          // The prompt reports its result through BiometricCallback on the main executor, which
          // sends the reply.
          BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricCallback(responder));
          BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder();
          // The page may supply the prompt title as reason; otherwise a string resource is used.
          info.setTitle(payload.optString("reason", activity.getString(R.string.native_biometric_reason)));
          // Allowing DEVICE_CREDENTIAL means the prompt offers its own PIN fallback, which is why
          // no negative button text is set; the library rejects that combination.
          info.setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL);
          prompt.authenticate(info.build());
          break;
        default:
          responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
          break;
      } 
    }

    /**
     * Uploads live in FileUploader.uploads under string ids, while downloads go through the system
     * DownloadManager under numeric ids.
     */
    private void handleTransfers(NativeRequest request, NativeResponder responder) throws JSONException {
        String id;
        TransferTask transferStatus;
        switch (request.method) {
          case "transfers.upload":
            // IllegalStateException from startUpload is treated as the active-transfer limit and
            // answered RESOURCE_BUSY; any other exception goes to sendTransferError.
            try {
              responder.onResult(NativeResponse.success(FileUploader.startUpload(request.payload)));
            } catch (IllegalStateException busy) {
              responder.onResult(NativeResponse.error("RESOURCE_BUSY", "Too many file transfers are active.", true));
            } catch (Exception e) {
              sendTransferError(e, responder);
            } 
            break;
          case "transfers.uploadStatus":
            id = request.payload.optString("id", "");
            transferStatus = (TransferTask)FileUploader.uploads.get(id);
            // An unknown id is a success with state "missing", not an error; the state is
            // re-parsed from its text so the reply is a separate copy of the task's state object.
            responder.onResult(NativeResponse.success((transferStatus == null) ? (new JSONObject()).put("id", id).put("state", "missing") : new JSONObject(transferStatus.state.toString())));
            break;
          case "transfers.cancel":
            Object requestId = request.payload.opt("id");
            // The JSON type of id picks the target: {"id": 42} cancels system download 42, while
            // {"id": "42"} looks up upload "42".
            if (requestId instanceof Number) {
              // numeric ids belong to the system download manager
              Context context = (MainActivity)this.host;
              long systemDownloadId = ((Number)requestId).longValue();
              ConcurrentHashMap uploads = FileUploader.uploads;
              // "download" is the service name for DownloadManager; a null manager counts as
              // nothing removed.
              DownloadManager downloadManager = (DownloadManager)context.getSystemService("download");
              long removed = (downloadManager == null) ? 0L : downloadManager.remove(systemDownloadId);
              // remove returns how many downloads it removed, so cancelled is true only when
              // exactly one was.
              responder.onResult(NativeResponse.success((new JSONObject()).put("id", systemDownloadId).put("cancelled", (removed == 1L))));
              break;
            } 
            String uploadId = request.payload.optString("id", "");
            TransferTask active = (TransferTask)FileUploader.uploads.get(uploadId);
            JSONObject result;
            if (active == null) {
              result = (new JSONObject()).put("id", uploadId).put("cancelled", false);
            } else {
              // Sets the cancelled flag first, then closes any open connection and interrupts the
              // worker thread, so a transfer blocked in I/O or waiting is woken.
              active.cancelled = true;
              HttpURLConnection connection = active.connection;
              if (connection != null)
                connection.disconnect(); 
              Thread thread = active.thread;
              if (thread != null)
                thread.interrupt(); 
              // The task stays in the uploads map, so a later uploadStatus reports "cancelled"
              // instead of "missing".
              active.state.put("state", "cancelled");
              result = (new JSONObject()).put("id", uploadId).put("cancelled", true);
            } 
            responder.onResult(NativeResponse.success(result));
            break;
          case "transfers.download":
            try {
              responder.onResult(NativeResponse.success(FileUploader.startDownload((MainActivity)this.host, request.payload)));
            } catch (Exception e) {
              sendTransferError(e, responder);
            } 
            break;
          case "transfers.status":
            try {
              // A missing id is passed as -1 to queryDownload.
              responder.onResult(NativeResponse.success(FileUploader.queryDownload((MainActivity)this.host, request.payload.optLong("id", -1L))));
            } catch (Exception e) {
              sendTransferError(e, responder);
            } 
            break;
          default:
            responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
            break;
        } 
    }

    /**
     * Shared by the transfer cases: the exception message becomes the error text, with a fixed
     * fallback when it is null or blank, and the last flag is false, unlike the
     * CAPABILITY_UNAVAILABLE replies.
     */
    public static void sendTransferError(Exception exception, NativeResponder responder) {
      String message = exception.getMessage();
      if (message == null || message.trim().isEmpty())
        message = "The transfer request is invalid."; 
      responder.onResult(NativeResponse.error("INVALID_ARGUMENT", message, false));
    }

    @Override
    public final boolean canHandle(String method) {
      // Kind 0 accepts "analytics.", 1 "background.", 2 "biometric.", "credentials." or
      // "passkey.", 3 "transfers.", and any other kind only names listed in
      // NativeBridge.supportedMethods; e.g. kind 2 accepts "passkey.get" but not
      // "analytics.track".
      int i = this.kind;
      if (i != 0)
        return (i != 1) ? ((i != 2) ? ((i != 3) ? NativeBridge.supportedMethods.contains(method) : method.startsWith("transfers.")) : (method.startsWith("biometric.") || method.startsWith("credentials.") || method.startsWith("passkey."))) : method.startsWith("background."); 
      return method.startsWith("analytics.");
    }

    @Override
    public final void handle(NativeRequest request, NativeResponder responder) throws JSONException {
      Object object = this.host;
      int i = this.kind;
      if (i != 0) {
        if (i != 1) {
          if (i != 2) {
            if (i != 3) {
              // General bridge family: most cases delegate to NativeBridge helpers, and all
              // replies go through one ResponseRelay wrapping the responder.
              NativeBridge bridge = (NativeBridge)object;
              String method = request.method;
              JSONObject payload = request.payload;
              ResponseRelay callback = new ResponseRelay(responder);
              StoreFlow storeFlow = bridge.storeFlow;
              AppNativeController controller = (AppNativeController)bridge.eventDispatcher.storeHandler;
              UiHostHandler uiHost = bridge.uiHostHandler;
              AppNativeShellCoordinator shell = bridge.shellCoordinator;
              MainActivity activity = bridge.activity;
              // Only an explicit false disables a method; a method with no entry in the flags map,
              // where get returns null, runs normally.
              Boolean enabled = (Boolean)bridge.experienceFlags.methods.get(method);
              if (enabled == null ? false : !enabled.booleanValue()) {
                callback.send(NativeResponse.error("EXPERIENCE_DISABLED", "Native experience for \"" + method + "\" is disabled for this app.", true));
                return;
              }
              // these actions may only run from a user tap
              if ((method.startsWith("picker.") || "ui.bottomSheet".equals(method) || "openUrl".equals(method) || "store.requestReview".equals(method) || "store.openAppPage".equals(method) || "pip.enter".equals(method) || method.startsWith("haptics."))
                  && !AppNativeController.hasUserGesture(controller)) {
                callback.send(NativeResponse.error("USER_GESTURE_REQUIRED", "This action must start from a user tap.", true));
                return;
              }
              // Any exception from a case, including JSONException from building a reply, becomes
              // one NATIVE_ERROR reply.
              try {
                switch (method) {
                  case "ui.alert":
                    bridge.showAlert(payload, callback);
                    return;
                  case "ui.toast": {
                    // The message is trimmed, so a whitespace-only message is rejected like an
                    // empty one.
                    String message = payload.optString("message", "").trim();
                    if (message.isEmpty()) {
                      callback.send(NativeResponse.error("INVALID_ARGUMENT", "A toast message is required.", true));
                      return;
                    }
                    Toast.makeText(uiHost.activity, message, Toast.LENGTH_SHORT).show();
                    callback.send(NativeResponse.success(new JSONObject().put("shown", true)));
                    return;
                  }
                  case "ui.confirm":
                    uiHost.confirm(payload, new PluginResultHandler(4, callback));
                    return;
                  case "ui.snackbar":
                    bridge.showSnackbar(payload, callback);
                    return;
                  case "ui.bottomSheet":
                    bridge.showBottomSheet(payload, callback);
                    return;
                  case "offline.retry":
                    // Hides the offline screen, then reloads the page whose load was pending or,
                    // if none, the home page; the reply is sent at once and does not wait for the
                    // load.
                    shell.showNativeOffline(false);
                    if (activity.webViewController.hasPendingUrl()) {
                      activity.loadPage(activity.webViewController.pendingUrl);
                    } else {
                      activity.loadHome();
                    }
                    callback.send(NativeResponse.success(new JSONObject().put("retried", true)));
                    return;
                  case "offline.getStatus":
                    bridge.getOfflineStatus(callback);
                    return;
                  case "offline.clearCache":
                    bridge.clearOfflineCache(callback);
                    return;
                  case "network.getStatus": {
                    NetworkStatusHandler monitor = bridge.networkStatusHandler;
                    JSONObject status;
                    try {
                      // Any failure reading network status is reported as success with an empty
                      // object.
                      status = monitor.getNetworkStatus();
                    } catch (Exception e) {
                      status = new JSONObject();
                    }
                    callback.send(NativeResponse.success(status));
                    return;
                  }
                  case "tabs.setBadge":
                    bridge.setTabBadge(payload, callback);
                    return;
                  case "tabs.clearBadge":
                    bridge.clearTabBadge(payload, callback);
                    return;
                  case "tabs.setSelected":
                    bridge.setSelectedTab(payload, callback);
                    return;
                  case "secureStorage.get":
                    bridge.getSecureValue(payload, callback);
                    return;
                  case "secureStorage.set":
                    bridge.setSecureValue(payload, callback);
                    return;
                  case "secureStorage.remove":
                    bridge.removeSecureValue(payload, callback);
                    return;
                  case "secureStorage.clear":
                    bridge.clearSecureStorage(callback);
                    return;
                  // Both the short and the "ui."-prefixed names share one handler.
                  case "loading.show":
                  case "ui.loading.show":
                    bridge.showLoading(payload, callback);
                    return;
                  case "loading.hide":
                  case "ui.loading.hide": {
                    // the dialog closes only when every show has been matched by a hide
                    bridge.loadingCount = Math.max(0, bridge.loadingCount - 1);
                    if (bridge.loadingCount == 0) {
                      Dialog shownDialog = bridge.loadingDialog;
                      if (shownDialog != null) {
                        shownDialog.dismiss();
                        bridge.loadingDialog = null;
                      }
                      // The progress bar reference is cleared whenever the count reaches zero,
                      // even if no dialog was open.
                      bridge.loadingProgressBar = null;
                    }
                    callback.send(NativeResponse.success(new JSONObject().put("hidden", true)));
                    return;
                  }
                  case "loading.progress":
                    bridge.updateLoadingProgress(payload, callback);
                    return;
                  case "openUrl":
                    bridge.openUrl(payload, callback);
                    return;
                  case "picker.date":
                    bridge.pickDate(payload, callback);
                    return;
                  case "picker.time":
                    bridge.pickTime(payload, callback);
                    return;
                  case "picker.dateTime":
                    bridge.pickDateTime(payload, callback);
                    return;
                  case "picker.select":
                    bridge.showSelectPicker(payload, callback);
                    return;
                  case "haptics.selection":
                  case "haptics.light":
                  case "haptics.medium":
                  case "haptics.heavy":
                  case "haptics.success":
                  case "haptics.warning":
                  case "haptics.error":
                    // The method name itself is passed to vibrate, so one call covers all seven
                    // haptic styles.
                    uiHost.vibrate(method);
                    callback.send(NativeResponse.success(new JSONObject().put("played", true)));
                    return;
                  case "refresh.complete":
                    shell.completeRefresh();
                    callback.send(NativeResponse.success(new JSONObject().put("completed", true)));
                    return;
                  case "splash.hide":
                    shell.hideSplash();
                    callback.send(NativeResponse.success(new JSONObject().put("hidden", true)));
                    return;
                  case "security.setScreenCaptureAllowed": {
                    // allowed defaults to true; FLAG_SECURE blocks screenshots and screen
                    // recording of the window while set.
                    boolean allowed = payload.optBoolean("allowed", true);
                    if (allowed) {
                      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    } else {
                      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                    callback.send(NativeResponse.success(new JSONObject().put("allowed", allowed)));
                    return;
                  }
                  case "serial.open":
                  case "serial.close":
                  case "serial.status":
                  case "serial.write":
                  case "usb.listDevices":
                  case "usb.connect":
                  case "usb.disconnect":
                  case "usb.write":
                  case "usb.status":
                  case "printer.listDevices":
                  case "printer.connect":
                  case "printer.disconnect":
                  case "printer.status":
                  case "printer.print":
                    // All serial, USB and printer methods are answered synchronously with whatever
                    // the transport returns for that method name.
                    callback.send(NativeResponse.success(bridge.usbTransport.handle(method, payload)));
                    return;
                  case "app.checkUpdate":
                    bridge.checkAppUpdate(callback);
                    return;
                  case "app.startUpdate": {
                    UpdatePrompt update = activity.currentUpdateInfo();
                    // The update must exist and be marked available; otherwise the reply is
                    // CAPABILITY_UNAVAILABLE and nothing starts.
                    if (update == null || !update.available) {
                      callback.send(NativeResponse.error("CAPABILITY_UNAVAILABLE", "No update is available.", true));
                      return;
                    }
                    activity.applyUpdate(update);
                    callback.send(NativeResponse.success(new JSONObject().put("started", true)));
                    return;
                  }
                  case "viewer.openFile":
                  case "viewer.openPdf":
                    bridge.openViewer(payload, callback);
                    return;
                  case "screen.setEdgeToEdge": {
                    // enabled defaults to true; the safe-area CSS is reapplied right after so the
                    // page's insets match the new layout.
                    boolean edgeToEdgeOn = payload.optBoolean("enabled", true);
                    shell.applyEdgeToEdge(edgeToEdgeOn);
                    shell.applySafeAreaCss();
                    callback.send(NativeResponse.success(new JSONObject().put("enabled", edgeToEdgeOn)));
                    return;
                  }
                  case "screen.getSafeArea":
                    bridge.getSafeAreaInsets(callback);
                    return;
                  case "theme.get": {
                    // Masks out the night bits of uiMode; any value other than NIGHT_YES,
                    // including undefined, reports "light".
                    int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    callback.send(NativeResponse.success(new JSONObject().put("scheme", nightMode == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light")));
                    return;
                  }
                  case "accessibility.announce":
                    bridge.announceForAccessibility(payload, callback);
                    return;
                  case "accessibility.getSettings":
                    bridge.getAccessibilitySettings(callback);
                    return;
                  case "mediaPlayer.open":
                  case "mediaSession.open":
                    // Each media method maps to one action string handed to sendMediaCommand;
                    // mediaPlayer.open and mediaSession.open share OPEN.
                    bridge.sendMediaCommand("appbuilder.media.OPEN", payload, callback);
                    return;
                  case "mediaSession.play":
                    bridge.sendMediaCommand("appbuilder.media.PLAY", payload, callback);
                    return;
                  case "mediaSession.pause":
                    bridge.sendMediaCommand("appbuilder.media.PAUSE", payload, callback);
                    return;
                  case "mediaSession.stop":
                    bridge.sendMediaCommand("appbuilder.media.STOP", payload, callback);
                    return;
                  case "mediaSession.seek":
                    bridge.sendMediaCommand("appbuilder.media.SEEK", payload, callback);
                    return;
                  case "mediaSession.setMetadata":
                    bridge.sendMediaCommand("appbuilder.media.METADATA", payload, callback);
                    return;
                  case "mediaSession.setShuffle":
                    bridge.sendMediaCommand("appbuilder.media.SHUFFLE", payload, callback);
                    return;
                  case "mediaSession.setRepeatMode":
                    bridge.sendMediaCommand("appbuilder.media.REPEAT", payload, callback);
                    return;
                  case "mediaSession.skipTo":
                    bridge.sendMediaCommand("appbuilder.media.SKIP_TO", payload, callback);
                    return;
                  case "mediaSession.next":
                    bridge.sendMediaCommand("appbuilder.media.NEXT", payload, callback);
                    return;
                  case "mediaSession.previous":
                    bridge.sendMediaCommand("appbuilder.media.PREVIOUS", payload, callback);
                    return;
                  case "mediaSession.setPlaylist":
                    bridge.sendMediaCommand("appbuilder.media.SET_PLAYLIST", payload, callback);
                    return;
                  case "mediaSession.status":
                    // Status is read directly from the media service and does not go through
                    // sendMediaCommand.
                    callback.send(NativeResponse.success(AppMediaSessionService.getStatus(activity)));
                    return;
                  case "biometric.protectSecret":
                    bridge.protectSecretWithBiometric(payload, callback);
                    return;
                  case "biometric.unlockSecret": {
                    String handle = payload.optString("handle", "");
                    // The handle must start with "biometric_secret_" and be at most 128
                    // characters; e.g. "biometric_secret_a1" passes, "secret_a1" fails.
                    if ((!handle.startsWith("biometric_secret_")) || (handle.length() > 128)) {
                      callback.send(NativeResponse.error("INVALID_ARGUMENT", "A valid protected secret handle is required.", true));
                      return;
                    }
                    // Authentication runs first; the SecureStorageTask given with mode 1 acts on
                    // success and sends the reply itself.
                    bridge.authenticateBiometric(new SecureStorageTask(bridge, handle, callback, 1), callback);
                    return;
                  }
                  case "download.start":
                    bridge.startDownload(payload, callback);
                    return;
                  case "keyboard.setResizeMode":
                    bridge.setKeyboardResizeMode(payload, callback);
                    return;
                  case "keyboard.hide": {
                    // "input_method" is the InputMethodManager service name; the reply says hidden
                    // even when no view has focus and nothing was done.
                    InputMethodManager inputManager = (InputMethodManager)activity.getSystemService("input_method");
                    View currentFocus = activity.getCurrentFocus();
                    if (inputManager != null && currentFocus != null) {
                      inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                    callback.send(NativeResponse.success(new JSONObject().put("hidden", true)));
                    return;
                  }
                  case "pip.enter":
                    bridge.enterPictureInPicture(callback);
                    return;
                  case "statusBar.configure":
                    bridge.configureStatusBar(payload, callback);
                    return;
                  case "navigationBar.configure":
                    bridge.configureNavigationBar(payload, callback);
                    return;
                  case "appBar.configure":
                    shell.configureAppBar(payload);
                    callback.send(NativeResponse.success(new JSONObject().put("configured", true)));
                    return;
                  case "navigation.setTitle": {
                    // The title is sent as an app bar config holding only a title key; a missing
                    // title becomes an empty string.
                    JSONObject appBar = new JSONObject();
                    appBar.put("title", payload.optString("title", ""));
                    shell.configureAppBar(appBar);
                    callback.send(NativeResponse.success(new JSONObject().put("applied", true)));
                    return;
                  }
                  case "navigation.setBackButton":
                    bridge.setBackButton(payload, callback);
                    return;
                  case "navigation.push":
                    bridge.navigate(payload, callback);
                    return;
                  case "navigation.pop": {
                    WebView webView = bridge.webView;
                    // The reply says navigated even when there is no history and nothing happened.
                    if (webView.canGoBack()) {
                      webView.goBack();
                    }
                    callback.send(NativeResponse.success(new JSONObject().put("navigated", true)));
                    return;
                  }
                  case "navigation.close":
                    // finish() only schedules the activity's close, so the reply is still sent
                    // after it.
                    activity.finish();
                    callback.send(NativeResponse.success(new JSONObject().put("closed", true)));
                    return;
                  case "deepLinks.getInitialUrl": {
                    Object url = AppNativeController.getInitialUrl(controller);
                    // A null initial URL is stored as JSONObject.NULL so the key is present with a
                    // JSON null; org.json drops a key put with plain null.
                    callback.send(NativeResponse.success(new JSONObject().put("url", url == null ? JSONObject.NULL : url)));
                    return;
                  }
                  case "store.requestReview": {
                    // Both store actions cast storeFlow.storeHandler to NativeStoreReview and hand
                    // it a new NativeStoreReview carrying the action label and callback, which
                    // sends the reply.
                    NativeStoreReview review = new NativeStoreReview(bridge, "requestReview", callback);
                    ((NativeStoreReview)storeFlow.storeHandler).requestStoreReview(review);
                    return;
                  }
                  case "store.openAppPage": {
                    NativeStoreReview review = new NativeStoreReview(bridge, "openAppPage", callback);
                    ((NativeStoreReview)storeFlow.storeHandler).openStore(review);
                    return;
                  }
                  case "device.getLocale":
                    bridge.getDeviceLocale(callback);
                    return;
                  default:
                    callback.send(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
                    return;
                }
              } catch (Exception e) {
                callback.send(NativeResponse.error("NATIVE_ERROR", "The native action could not be completed.", true));
              }
              return;
            } 
            // Kind 3 handles transfers.
            handleTransfers(request, responder);
            return;
          } 
          // Kind 2 casts the responder, so callers must pass a PluginResultHandler for this
          // family.
          handleBiometric(request, (PluginResultHandler) responder);
          return;
        } 
        // Kind 1 handles background tasks on the host activity.
        MainActivity activity = (MainActivity)object;
        try {
          String method = request.method;
          JSONObject payload = request.payload;
          switch (method) {
            case "background.status":
              // A missing id becomes an empty string before the lookup.
              responder.onResult(NativeResponse.success(BackgroundTasks.getTaskStatus(activity, payload.optString("id", ""))));
              return;
            case "background.cancel":
              responder.onResult(NativeResponse.success(BackgroundTasks.cancelTask(activity, payload.optString("id", ""))));
              return;
            case "background.register":
              responder.onResult(NativeResponse.success(BackgroundTasks.enqueueTask(activity, payload)));
              return;
            default:
              responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
          } 
        } catch (Exception e) {
          // Any exception from the background helpers becomes INVALID_ARGUMENT with its own
          // message, or a fixed text when blank, matching sendTransferError.
          String message = e.getMessage();
          if (message == null || message.trim().isEmpty())
            message = "The background task request is invalid."; 
          responder.onResult(NativeResponse.error("INVALID_ARGUMENT", message, false));
        }
        return;
      } 
      // Kind 0 handles analytics.
      handleAnalytics(request, responder);
    }
}
