/*
 * Connects a WebView page to native capability handlers through JSON requests and JavaScript
 * callbacks. Requests arrive either through a WebMessage listener, where the platform reports
 * whether the sender is the main frame, or through a JavascriptInterface fallback that must carry
 * the page token. handleRaw checks the page origin, the frame and the contact-sync origin,
 * registers the request by id with a timeout, and passes it to dispatch. dispatch applies the
 * allow lists and the gesture window, then hands the request to the first registry handler that
 * claims the method. Replies go back through the reply proxy or an evaluated __AppNativeComplete
 * script, and emit pushes events to __AppNativeEvent; all of this script evaluation is posted to
 * the main looper. attachBridge runs before page load, injectSdk after it, and onDestroy cancels
 * outstanding work.
 */
package app.main;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import androidx.webkit.WebViewFeature;
import app.bridge.NativeResponse;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

public final class AppNativeController {

  private static final String API_VERSION = "1";
  private static final int MAX_PAYLOAD_CHARS = 65_536;

  /**
   * Window after markUserGesture in which hasRecentGesture is true: a tap at 10,000 ms elapsed
   * time allows gesture-gated methods until 13,000 ms, inclusive.
   */
  private static final long GESTURE_WINDOW_MS = 3000L;

  /**
   * Weak so that a static caller can reach the live controller without keeping the activity alive.
   * The constructor overwrites it, so the newest controller wins, and onDestroy clears it only
   * when it still points at that controller.
   */
  private static volatile WeakReference<AppNativeController> mediaCommandTarget =
      new WeakReference<AppNativeController>(null);

  /**
   * Drops the command silently when no controller is registered or the registered one has been
   * collected.
   */
  public static void emitMediaCommand(JSONObject payload) {
    AppNativeController current = mediaCommandTarget.get();
    if (current != null) {
      current.emit("mediaSession.command", payload);
    }
  }

  private final MainActivity activity;

  private final WebView webView;

  private final AppNativeConfig config;

  private final AppNativeShellCoordinator shellCoordinator;

  private final NativeCapabilityRegistry capabilityRegistry;

  private final CommunicationHandler communicationHandler;

  private final BluetoothNfcBridge connectivityHandler;

  private final VoiceCommandDisabledHandler voiceHandler;

  private final NetworkStatusHandler deviceHandler;

  private final ShareNativeHandler shareHandler;

  private final DisabledCapability platformHandler;

  private final DisabledNativeCapability imageHandler;

  private final VideoHandler videoHandler;

  private final AudioLocationHandler audioLocationHandler;

  private final PermissionBridge permissionHandler;

  private final OfflineSyncEngine offlineSyncEngine;

  private final DatabaseBridge localDatabaseEngine;

  private final UiHostHandler uiHandler;

  private final WebViewHolder enhancementEngine;

  private final ExperienceConfig experienceConfig;

  /**
   * Active requests keyed by request id, filled by handleRaw with putIfAbsent so that a reused
   * active id is rejected with CONFLICT. Requests with an empty id are never stored, so
   * core.cancel cannot reach them. onDestroy completes every entry and then clears the map.
   */
  private final Map<String, PendingCallback> pendingRequests =
      new ConcurrentHashMap<String, PendingCallback>();

  /**
   * Bound to the main looper because WebView calls must run on its UI thread. JavascriptInterface
   * calls and emit arrive on other threads and are posted here.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Set by attachBridge once the SDK runs at document start, which tells injectSdk not to evaluate
   * it a second time.
   */
  private boolean documentStartSdkInstalled;

  /**
   * Random per-page secret that sdkScript writes into the top-level window. pageTokenMatches
   * compares it with the bridgeAuth field that fallback-path requests must carry.
   */
  private String fallbackPageToken = UUID.randomUUID().toString();

  /**
   * Milliseconds of SystemClock.elapsedRealtime at the last markUserGesture call, or zero until
   * the first one.
   */
  private long lastGestureAt;

  /**
   * Holds the launch intent's data URI, or else the first deep link passed to onNewDeepLink; later
   * links never replace it.
   */
  private String initialDeepLink;

  /**
   * Builds the shared pieces before the handlers that need them. permissionHandler is created
   * before every handler that takes it, and a single NativeFileBridge is shared by the file,
   * share, camera, media and audio handlers. Each callback into this controller is a fresh
   * ControllerCallback.
   */
  public AppNativeController(
      MainActivity activity, WebView webView, AppNativeConfig config) {
    this.activity = activity;
    this.webView = webView;
    this.config = config;
    // Registering here makes this controller the target of emitMediaCommand from this point on.
    mediaCommandTarget = new WeakReference<AppNativeController>(this);
    this.experienceConfig = ExperienceConfig.fromAssets(activity);
    this.shellCoordinator =
        new AppNativeShellCoordinator(
            activity,
            webView,
            experienceConfig,
            new ControllerCallback(this));
    this.enhancementEngine = new WebViewHolder(webView, experienceConfig);
    this.localDatabaseEngine = new DatabaseBridge(activity, config);
    this.offlineSyncEngine = new OfflineSyncEngine(activity, config);
    Intent launchIntent = activity.getIntent();
    if (launchIntent != null && launchIntent.getData() != null) {
      initialDeepLink = launchIntent.getData().toString();
    }
    NativeFileBridge files = new NativeFileBridge(activity);
    this.permissionHandler =
        new PermissionBridge(activity, config, new ControllerCallback(this));
    this.deviceHandler = new NetworkStatusHandler(activity, new ControllerCallback(this));
    this.uiHandler = new UiHostHandler(activity);
    this.connectivityHandler =
        new BluetoothNfcBridge(
            activity,
            config,
            permissionHandler,
            new ControllerCallback(this));
    this.audioLocationHandler =
        new AudioLocationHandler(activity, config, permissionHandler, files);
    this.shareHandler = new ShareNativeHandler(activity, files, new ControllerCallback(this));
    this.communicationHandler = new CommunicationHandler(activity, permissionHandler);
    this.platformHandler = new DisabledCapability();
    this.imageHandler = new DisabledNativeCapability();
    this.videoHandler = new VideoHandler();
    this.voiceHandler = new VoiceCommandDisabledHandler();
    // Passes the launch intent to the share handler so that content which started the activity is
    // seen as well as content that arrives later through onNewIntent.
    shareHandler.onIncomingIntent(launchIntent);
    NativeBridge nativeBridge =
        new NativeBridge(
            activity,
            webView,
            experienceConfig,
            shellCoordinator,
            uiHandler,
            deviceHandler,
            new StoreFlow(this));
    // dispatch walks this list in order and uses the first handler whose canHandle accepts the
    // method. If two entries claim the same method, the earlier one wins, so reordering can change
    // which code runs.
    this.capabilityRegistry =
        new NativeCapabilityRegistry(
            Arrays.asList(
                new BuiltInCapability(4, nativeBridge),
                new CoreCapability(config, experienceConfig, new ControllerCallback(this), 0),
                new NativeMethodHandler(0, activity, config),
                new NativeMethodHandler(1, localDatabaseEngine, offlineSyncEngine),
                permissionHandler,
                deviceHandler,
                uiHandler,
                shareHandler,
                platformHandler,
                imageHandler,
                videoHandler,
                connectivityHandler,
                new MediaPickerSession(activity, files, 0),
                new MediaPickerSession(activity, files, 1),
                new CameraNativeHandler(activity, config, permissionHandler, files),
                new ScannerBridge(activity, config, permissionHandler),
                audioLocationHandler,
                voiceHandler,
                new BuiltInCapability(2, activity),
                new GoogleAuthHandler(activity),
                communicationHandler,
                new NativeMethodHandler(2, activity, permissionHandler),
                new BuiltInCapability(0, activity),
                new BuiltInCapability(3, activity),
                new BuiltInCapability(1, activity),
                new CoreCapability(config, experienceConfig, webView, 1)));
  }

  /**
   * Uses the WebMessage listener when the platform supports it and there is at least one allowed
   * origin, because the platform then filters origins and reports the frame. Otherwise it falls
   * back to the __AppNativeJava interface, which every frame can call. The SDK is installed as a
   * document-start script only for the main frame on the listener path. If that fails, the flag
   * stays false so that injectSdk evaluates the script later.
   */
  public void attachBridge(boolean mainFrame) {
    HashSet<String> origins = activity.buildAllowedOrigins();
    boolean webMessageBridge = WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER") && !origins.isEmpty();
    if (webMessageBridge) {
      WebViewCompat.addWebMessageListener(
          webView, "appNativeBridge", origins, new ControllerCallback(this));
    } else {
      webView.addJavascriptInterface(new NativeJsBridge(this), "__AppNativeJava");
    }
    if (mainFrame && webMessageBridge && WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
      try {
        WebViewCompat.addDocumentStartJavaScript(webView, sdkScript(), origins);
        documentStartSdkInstalled = true;
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Replaces the secret for the next page. Scripts that sdkScript builds afterwards carry the new
   * value, and requests holding the old one fail hasFallbackPageToken.
   */
  public void rotateFallbackPageToken() {
    fallbackPageToken = UUID.randomUUID().toString();
  }

  public void markUserGesture() {
    lastGestureAt = SystemClock.elapsedRealtime();
  }

  /**
   * Public view of hasRecentGesture for callers outside this class.
   */
  public boolean hasRecentUserGesture() {
    return hasRecentGesture();
  }

  /**
   * Takes the pending contact-sync callback and clears the field before invoking it, so the
   * callback is delivered at most once even if it re-enters. The error is marked retryable.
   */
  public void cancelContactSyncOnNavigation() {
    communicationHandler.resetSession();
    NativeResponder pending = communicationHandler.pendingSyncCallback;
    communicationHandler.pendingSyncCallback = null;
    if (pending != null) {
      pending.onResult(NativeResponse.error("CANCELLED", "The page changed.", true));
    }
  }

  public boolean allowsWebCapability(String namespace) {
    return permissionHandler.isEnabled(namespace);
  }

  /**
   * Registers a default-network callback only when none is registered, so repeated calls register
   * once. If registration throws, the field is reset so that a later call can try again.
   */
  public void startNetworkWatch() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) deviceHandler.context.getSystemService("connectivity");
    if (connectivityManager != null && deviceHandler.networkCallback == null) {
      MultiNetworkCallback networkCallback =
          deviceHandler.networkCallback = new MultiNetworkCallback(1, deviceHandler);
      try {
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
      } catch (Exception exception) {
        deviceHandler.networkCallback = null;
      }
    }
  }

  /**
   * Clears the callback field even when unregistering throws, so that startNetworkWatch can
   * register again. It also stops the recorder, deletes any unfinished recording file and hides
   * the loading UI.
   */
  public void stopNetworkWatch() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) deviceHandler.context.getSystemService("connectivity");
    if (connectivityManager != null) {
      MultiNetworkCallback networkCallback = deviceHandler.networkCallback;
      if (networkCallback != null) {
        try {
          connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }
      }
    }
    deviceHandler.networkCallback = null;
    audioLocationHandler.stopRecorder();
    File recording = audioLocationHandler.recordingFile;
    if (recording != null) {
      recording.delete();
    }
    audioLocationHandler.recordingFile = null;
    uiHandler.dismissLoading();
  }

  /**
   * The database task is queued only when the localDatabase capability is enabled and storage
   * reports itself available. The offline sync task is queued every time.
   */
  public void startLocalDatabase() {
    if (localDatabaseEngine.config.isCapabilityEnabled("localDatabase")
        && localDatabaseEngine.storage.isAvailable()) {
      localDatabaseEngine.executor.execute(new EngineTask(1, localDatabaseEngine));
    }
    offlineSyncEngine.executor.execute(new EngineTask(5, offlineSyncEngine));
  }

  /**
   * When the document-start script is not installed, the SDK is evaluated on the main thread
   * instead. A missing or oversized asset makes sdkScript throw, and injection is then skipped
   * without error. Setting ready before posting means the form enhancement is scheduled at most
   * once per holder.
   */
  public void injectSdk() {
    if (!documentStartSdkInstalled) {
      try {
        String script = sdkScript();
        mainHandler.post(new NativeControllerTask(this, script, 0));
      } catch (Exception ignored) {
      }
    }
    if (!enhancementEngine.ready
        && enhancementEngine.bridge.isExperienceEnabled("forms.automaticEnhancement")) {
      enhancementEngine.ready = true;
      enhancementEngine.webView.post(new EngineTask(4, enhancementEngine));
    }
  }

  /**
   * Releases the static holder and the contact session, then emits pause before background.
   * onResume emits the mirror order, foreground before resume.
   */
  public void onPause() {
    ControllerHolder.release(this);
    communicationHandler.resetSession();
    emit("pause", new JSONObject());
    emit("background", new JSONObject());
  }

  /**
   * Points the holder at this controller under the same class lock the holder uses.
   */
  public void onResume() {
    synchronized (ControllerHolder.class) {
      ControllerHolder.instance = new WeakReference<>(this);
    }
    emit("foreground", new JSONObject());
    emit("resume", new JSONObject());
  }

  public void onBackPressed() {
    emit("backButton", new JSONObject());
  }

  public void onNewIntent(Intent intent) {
    shareHandler.onIncomingIntent(intent);
  }

  /**
   * Playback is stopped only if this controller is still the media target, so destroying an older
   * controller leaves playback started by a newer one running. Every pending request is then
   * completed with a non-retryable CANCELLED before the map is cleared. After that, network,
   * Bluetooth, NFC, the recorder and the contact session are shut down, ending with the contact
   * executor.
   */
  public void onDestroy() {
    if (mediaCommandTarget.get() == this) {
      mediaCommandTarget = new WeakReference<AppNativeController>(null);

      try {
        AppMediaSessionService.dispatchCommand(
            activity,
            "appbuilder.media.STOP",
            new JSONObject().put("ifMode", "web"));
      } catch (Exception ignored) {
      }
    }
    ControllerHolder.release(this);
    for (PendingCallback pending : pendingRequests.values()) {
      pending.complete(NativeResponse.error("CANCELLED",
          "Native runtime was destroyed.", false));
    }
    pendingRequests.clear();
    ConnectivityManager connectivityManager =
        (ConnectivityManager) deviceHandler.context.getSystemService("connectivity");
    if (connectivityManager != null) {
      MultiNetworkCallback networkCallback = deviceHandler.networkCallback;
      if (networkCallback != null) {
        try {
          connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }
      }
    }
    deviceHandler.networkCallback = null;
    connectivityHandler.stopDiscovery();
    connectivityHandler.scanSession.stopScan();
    connectivityHandler.nfcSession.cancel();
    audioLocationHandler.stopRecorder();
    File recording = audioLocationHandler.recordingFile;
    if (recording != null) {
      recording.delete();
    }
    audioLocationHandler.recordingFile = null;
    uiHandler.dismissLoading();
    communicationHandler.resetSession();
    NativeResponder pendingSync = communicationHandler.pendingSyncCallback;
    communicationHandler.pendingSyncCallback = null;
    if (pendingSync != null) {
      pendingSync.onResult(NativeResponse.error("CANCELLED", "The page changed.", true));
    }
    communicationHandler.syncToken = null;
    communicationHandler.pendingSyncCallback = null;
    communicationHandler.executor.shutdownNow();
  }

  /**
   * The event name is quoted with JSONObject.quote to form a JavaScript string literal, while the
   * payload is inserted as an object literal; a null payload becomes {}. The try block hides a
   * missing or throwing page handler. Because evaluation is posted, this method can be called from
   * any thread.
   */
  public void emit(String eventName, JSONObject payload) {
    String safePayload = payload == null ? "{}" : payload.toString();
    String script =
        "try{if(typeof window.__AppNativeEvent==='function'){window.__AppNativeEvent("
            + JSONObject.quote(eventName)
            + ","
            + safePayload
            + ");}}catch(e){}";
    mainHandler.post(new NativeControllerTask(this, script, 2));
  }

  /**
   * Runs the checks in a fixed order: top-level page origin, request parsing, frame rules,
   * contact-sync origin, cancellation, duplicate id, and finally dispatch. Each failure replies
   * once and returns.
   */
  private void handleRaw(String rawRequest, JsonCallback callback, boolean mainFrame) {
    // The origin is taken from the WebView's current URL. A null URL parses to an empty URI with
    // no scheme, which fails the https check, and an http page is refused even when its host is
    // allowed.
    Uri rootUri = Uri.parse(activity.webView.getUrl() == null ? "" : activity.webView.getUrl());
    String rootScheme = rootUri.getScheme() == null ? "" : rootUri.getScheme()
        .toLowerCase(Locale.ROOT);
    if (!"https".equals(rootScheme) || !activity.isAllowedHost(rootUri.getHost())) {
      callback.onResult(NativeResponse.error("ORIGIN_NOT_ALLOWED",
          "This page is not allowed to call native APIs.", false));
      return;
    }
    final RpcRequest request;
    try {
      request = RpcRequest.parse(rawRequest);
    } catch (RpcException exception) {
      callback.onResult(NativeResponse.error(
          exception.code, exception.getMessage(), exception.retryable));
      return;
    }
    String id = request.id;
    String method = request.method;
    // mainFrame is true only on the WebMessage path, so this method is refused on the
    // JavascriptInterface fallback.
    if ("phone.requestNumber".equals(method) && !mainFrame) {
      callback.onResult(NativeResponse.error("NOT_SUPPORTED",
          "This action requires the secure main-frame bridge.", true));
      return;
    }
    // On the JavascriptInterface path, which every frame can reach, calls must carry a bridgeAuth
    // value equal to the current fallbackPageToken. sdkScript places that token only in the
    // top-level window.
    if (!mainFrame && !hasFallbackPageToken(rawRequest)) {
      callback.onResult(NativeResponse.error("ORIGIN_NOT_ALLOWED",
          "Native APIs are only available to the top-level page.", false));
      return;
    }
    if (isContactSyncMethod(method)) {
      Uri pageUrl = Uri.parse(
          activity.webView.getUrl() == null ? "" : activity.webView.getUrl());
      Uri root = Uri.parse("https://musicapp.example");
      boolean authorized = "https".equalsIgnoreCase(pageUrl.getScheme())
          && root.getHost() != null
          && root.getHost().equalsIgnoreCase(pageUrl.getHost())
          && pageUrl.getUserInfo() == null
          && (pageUrl.getPort() == -1 ? 443 : pageUrl.getPort())
              == (root.getPort() == -1 ? 443 : root.getPort());
      if (!authorized) {
        callback.onResult(NativeResponse.error("ORIGIN_NOT_ALLOWED",
            "Contact sharing is only available on the app's first-party website.", false));
        return;
      }
    }
    // Handled here rather than dispatched. It completes the target request with CANCELLED and
    // replies with cancelled=true only if an active entry existed and complete accepted the
    // result. An empty or unknown requestId gives cancelled=false.
    if ("core.cancel".equals(method)) {
      String cancelledId = request.payload.optString("requestId", "").trim();
      PendingCallback target = cancelledId.isEmpty() ? null : pendingRequests.get(cancelledId);
      boolean cancelled = target != null
          && target.complete(NativeResponse.error(
              "CANCELLED", "Native request was cancelled.", false));
      try {
        callback.onResult(NativeResponse.success(
            new JSONObject().put("requestId", cancelledId).put("cancelled", cancelled)));
      } catch (Exception exception) {
        callback.onResult(NativeResponse.error(
            "INTERNAL_ERROR", "Cancellation response could not be created.", false));
      }
      return;
    }
    // The timeout is posted for every request, including those with an empty id that were not
    // stored in the map.
    PendingCallback pending = new PendingCallback(this, request, callback);
    if (!id.isEmpty()
        && pendingRequests.putIfAbsent(id, pending) != null) {
      callback.onResult(NativeResponse.error("CONFLICT",
          "A native request with this requestId is already active.", false));
      return;
    }
    mainHandler.postDelayed(pending.timeoutTask, pending.request.timeoutMs);
    dispatch(request, new PluginResultHandler(3, pending));
  }

  /**
   * JavascriptInterface methods run off the main thread, so the raw request is posted to
   * mainHandler before any WebView or handler work.
   */
  public void handleJavascriptInterface(String rawRequest) {
    mainHandler.post(new NativeControllerTask(this, rawRequest, 1));
  }

  public void onThemeChanged(boolean dark) {
    try {
      emit("themeChanged",
          new JSONObject().put("scheme", dark ? "dark" : "light"));
    } catch (Exception ignored) {
    }
  }

  /**
   * Ignores null, keeps the first link as the initial one, and emits every non-null link as a
   * deepLink event.
   */
  public void onNewDeepLink(String deepLink) {
    if (deepLink == null) return;
    if (initialDeepLink == null) initialDeepLink = deepLink;
    try {
      emit("deepLink", new JSONObject().put("url", deepLink));
    } catch (Exception ignored) {
    }
  }

  public AppNativeShellCoordinator shellCoordinator() {
    return shellCoordinator;
  }

  /**
   * A method passes the gate if the config allows it, the experience map enables it, it uses the
   * core., permissions. or debug. prefix, or it is an offlineSync. method while localDatabase is
   * enabled. It then needs a recent gesture if requiresGesture says so, and the first registry
   * handler that claims it. An exception thrown synchronously by a handler becomes a retryable
   * NATIVE_ERROR.
   */
  private void dispatch(RpcRequest request, JsonCallback callback) {
    String method = request.method;
    boolean offlineOnly =
        method.startsWith("offlineSync.")
            && config.isCapabilityEnabled("localDatabase");
    if (isAnyMethodAllowed(method)
        || offlineOnly
        || method.startsWith("core.")
        || method.startsWith("permissions.")
        || method.startsWith("debug.")) {
      if (requiresGesture(method) && !hasRecentGesture()) {
        callback.onResult(NativeResponse.error("USER_GESTURE_REQUIRED",
            "This action must start from a user tap.", true));
        return;
      }
      try {
        PluginResultHandler responseAdapter = new PluginResultHandler(2, callback);
        for (NativeCapabilityHandler handler : capabilityRegistry.handlers) {
          if (handler.canHandle(request.method)) {
            handler.handle(request, responseAdapter);
            return;
          }
        }
        callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE",
            "This native method is not available.", true));
      } catch (Exception exception) {
        callback.onResult(NativeResponse.error("NATIVE_ERROR",
            "The native action could not be completed.", true));
      }
      return;
    }
    // The key can only be present here with a false value, because a true value would have passed
    // isAnyMethodAllowed.
    if (experienceConfig.methods.containsKey(method)) {
      callback.onResult(NativeResponse.error("EXPERIENCE_DISABLED",
          "Native experience for \"" + method + "\" is disabled for this app.",
          true));
    } else {
      callback.onResult(NativeResponse.error("CAPABILITY_DISABLED",
          "This native capability is not enabled for the app.", true));
    }
  }

  /**
   * The two experience queries always pass so the page can read its flags even when nothing is
   * enabled. A method absent from the experience map counts as disabled.
   */
  private boolean isAnyMethodAllowed(String method) {
    if (config.isMethodAllowed(method)) return true;
    ExperienceConfig experience = experienceConfig;
    if ("core.getExperience".equals(method)
        || "core.hasExperience".equals(method)) {
      return true;
    }
    Boolean enabled = experience.methods.get(method);
    return enabled != null && enabled;
  }

  /**
   * Example: lastGestureAt 5,000 and now 8,000 gives 3,000, which is inside the window. Now 8,001
   * gives 3,001, which is outside it.
   */
  private boolean hasRecentGesture() {
    return SystemClock.elapsedRealtime() - lastGestureAt
        <= GESTURE_WINDOW_MS;
  }

  /**
   * The exclusions are checked before the prefixes, so stop, paging and status calls inside gated
   * families run without a tap. For example, camera.open needs a tap, scanner.stop and
   * contacts.page do not, and files.read matches no entry and does not.
   */
  public static boolean requiresGesture(String method) {
    return !"contacts.page".equals(method)
        && !"contacts.endSync".equals(method)
        && !"scanner.stop".equals(method)
        && !"bluetooth.stopDiscovery".equals(method)
        && !"audio.stopRecording".equals(method)
        && !"googleAuth.isAvailable".equals(method)
        && !"googleAuth.signOut".equals(method)
        && (method.startsWith("camera.")
        || method.startsWith("scanner.")
        || method.equals("files.open")
        || method.equals("files.openDirectory")
        || method.equals("files.save")
        || method.equals("files.delete")
        || method.equals("files.copy")
        || method.equals("files.move")
        || method.startsWith("media.")
        || method.startsWith("share.")
        || method.startsWith("contacts.")
        || method.startsWith("biometric.")
        || method.startsWith("audio.")
        || method.startsWith("googleAuth.")
        || method.equals("clipboard.read")
        || method.equals("clipboard.write")
        || method.equals("permissions.request")
        || method.equals("location.getCurrentPosition")
        || method.equals("notifications.requestPermission")
        || method.equals("notifications.schedule")
        || method.equals("transfers.download")
        || method.equals("transfers.upload")
        || method.startsWith("ui.")
        || method.startsWith("haptics.")
        || method.startsWith("phone.")
        || method.startsWith("sms.")
        || method.startsWith("email.")
        || method.startsWith("calendar.")
        || method.equals("oauth.authorize")
        || method.equals("speech.recognize")
        || method.equals("tts.speak")
        || method.equals("voice.start")
        || method.equals("voice.recognizeText")
        || method.equals("voice.assistant.enable")
        || method.equals("voice.assistant.openSettings")
        || method.equals("shortcuts.setDynamic")
        || method.equals("videoPlayer.open")
        || method.equals("videoPlayer.showCastPicker")
        || method.equals("videoPlayer.enterPictureInPicture"));
  }

  /**
   * These three methods receive the first-party origin check in handleRaw.
   */
  private static boolean isContactSyncMethod(String method) {
    return "contacts.beginSync".equals(method)
        || "contacts.page".equals(method)
        || "contacts.endSync".equals(method);
  }

  /**
   * An empty or null expected token never matches, so a missing or empty bridgeAuth cannot pass.
   * Invalid JSON also yields false.
   */
  public static boolean pageTokenMatches(String expected, String rawRequest) {
    try {
      if (expected == null || expected.isEmpty()) {
        return false;
      }
      String supplied = new JSONObject(rawRequest).optString("bridgeAuth", "");
      return expected.equals(supplied);
    } catch (Exception ignored) {
      return false;
    }
  }

  private static String extractId(String rawRequest) {
    return RpcRequest.extractRequestId(rawRequest);
  }

  /**
   * Echoes the request id under both id and requestId and copies traceId, using an empty string
   * when it is absent. If building the envelope fails, the bare response is sent instead.
   */
  private static String wrapReply(String requestJson, JSONObject response) {
    String id = extractId(requestJson);
    String traceId = "";
    try {
      traceId = new JSONObject(requestJson == null ? "{}" : requestJson)
          .optString("traceId", "");
    } catch (Exception ignored) {
    }
    try {
      return new JSONObject()
          .put("protocol", 1)
          .put("id", id)
          .put("requestId", id)
          .put("traceId", traceId)
          .put("result", response)
          .toString();
    } catch (Exception exception) {
      return response.toString();
    }
  }

  /**
   * Sends the enveloped reply back over the WebMessage channel that carried the request.
   */
  static void dispatchNativeCallback(
      JavaScriptReplyProxy callback, String requestJson, JSONObject response) {
    callback.postMessage(wrapReply(requestJson, response));
  }

  /**
   * Subframes receive a bare error rather than an envelope. Main-frame messages go through
   * handleRaw with mainFrame set, which skips the page-token check.
   */
  private void handleMessage(WebView view, WebMessageCompat message, Uri origin,
      boolean mainFrame, JavaScriptReplyProxy replyPort) {
    if (!mainFrame) {
      replyPort.postMessage(NativeResponse.error("ORIGIN_NOT_ALLOWED",
          "Native APIs are only available to the top-level page.", false).toString());
      return;
    }
    String requestJson = message == null ? null : message.getData();
    handleRaw(requestJson, new MultiplexCallback(2, replyPort, requestJson), true);
  }

  private void ignoreSdkResult(String payload) {
    // The evaluation result is ignored.
  }

  private void evaluateScript(String script) {
    webView.evaluateJavascript(script, null);
  }

  /**
   * The fallback path always passes mainFrame as false, so the page token and the main-frame-only
   * rules apply.
   */
  private void handleRawRequest(String rawRequest) {
    handleRaw(rawRequest, new MultiplexCallback(1, this, rawRequest), false);
  }

  private void evaluateSdk(String script) {
    webView.evaluateJavascript(script, new ValueCallbackRouter(1, this));
  }

  /**
   * The id is quoted as a string literal and the response is inserted as an object literal. The
   * page's __AppNativeComplete receives both, and the try block hides its absence.
   */
  private void completeNative(String rawRequest, JSONObject response) {
    String script =
        "try{if(typeof window.__AppNativeComplete==='function'){window.__AppNativeComplete("
            + JSONObject.quote(extractId(rawRequest))
            + ","
            + response
            + ");}}catch(e){}";
    webView.evaluateJavascript(script, null);
  }

  private boolean hasFallbackPageToken(String rawRequest) {
    return pageTokenMatches(fallbackPageToken, rawRequest);
  }

  /**
   * Reads the asset in 4 KiB chunks and throws once the total would exceed 524,288 bytes; exactly
   * 524,288 is accepted. The wrapper returns early in subframes, sets the token before the SDK
   * code runs, then marks the SDK ready and fires appnative-ready.
   */
  private String sdkScript() throws IOException {
    String sdk;
    try (InputStream input = activity.getAssets().open("appnative.js")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) >= 0) {
        if (output.size() + read > 524_288) {
          throw new IOException("AppNative SDK is too large.");
        }
        output.write(buffer, 0, read);
      }
      sdk = output.toString(StandardCharsets.UTF_8.name());
    }
    return "(()=>{if(window.top!==window.self)return;window.__AppNativeSecureToken="
        + JSONObject.quote(fallbackPageToken)
        + ";"
        + sdk
        + ";window.AppNativeReady=true;try{window.dispatchEvent(new Event('appnative-ready'));}catch(e){}})();";
  }

  /**
   * Package-level entry points that task and callback classes use to reach this controller's
   * private methods and state.
   */
  static void evaluatePostedSdk(AppNativeController controller, String script) {
    controller.evaluateSdk(script);
  }

  static void handlePostedRequest(AppNativeController controller, String rawRequest) {
    controller.handleRawRequest(rawRequest);
  }

  static void evaluatePostedScript(AppNativeController controller, String script) {
    controller.evaluateScript(script);
  }

  /**
   * Receives the SDK evaluation result, which is discarded.
   */
  static void onResult(AppNativeController controller, String value) {
    controller.ignoreSdkResult(value);
  }

  static void handleWebMessage(AppNativeController controller, WebView view, WebMessageCompat message,
      Uri origin, boolean mainFrame, JavaScriptReplyProxy replyPort) {
    controller.handleMessage(view, message, origin, mainFrame, replyPort);
  }

  static void handleCommandResult(AppNativeController controller, String rawRequest, JSONObject response) {
    controller.completeNative(rawRequest, response);
  }

  static Handler getHandler(AppNativeController controller) {
    return controller.mainHandler;
  }

  /**
   * Returns the live map itself, so callers share the same entries that handleRaw and onDestroy
   * use.
   */
  static Map<String, PendingCallback> getPendingCallbacks(AppNativeController controller) {
    return controller.pendingRequests;
  }

  static boolean hasUserGesture(AppNativeController controller) {
    return controller.hasRecentGesture();
  }

  static String getInitialUrl(AppNativeController controller) {
    return controller.initialDeepLink;
  }

  /** Whether dispatch would let the method through to a handler that claims it. */
  static boolean supports(AppNativeController controller, String method) {
    // Applies the same gate as dispatch but skips the gesture check, so true does not mean that a
    // call made now will run.
    boolean allowed = controller.isAnyMethodAllowed(method)
        || (method.startsWith("offlineSync.") && controller.config.isCapabilityEnabled("localDatabase"))
        || method.startsWith("core.")
        || method.startsWith("permissions.")
        || method.startsWith("debug.");
    if (!allowed) return false;
    for (NativeCapabilityHandler handler : controller.capabilityRegistry.handlers) {
      if (handler.canHandle(method)) return true;
    }
    return false;
  }
}
