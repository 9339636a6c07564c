/*
 * Routes "camera." RPC methods either to the app's own camera activities or to system capture
 * intents, and launches all of them through one activity-result launcher registered at
 * construction. Only one operation may be in flight at a time: tryBeginOperation claims
 * pendingRequest, and launchIntent gives it back if the launch throws. The direct-camera paths
 * check the "camera.direct" capability and the camera permission before they claim the slot, so a
 * pending permission prompt never holds it.
 */
package app.main;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;

import org.json.JSONObject;

import app.bridge.NativeResponse;
import androidx.activity.result.ActivityResultLauncher;

public final class CameraNativeHandler implements NativeCapabilityHandler {
  public final MainActivity activity;
  public final AppNativeConfig config;
  public final PermissionBridge permissions;
  public final NativeFileBridge files;
  public final ActivityResultLauncher<Intent> launcher;
  /**
   * The single in-flight operation. While it is non-null, any request that goes through
   * tryBeginOperation is rejected with OPERATION_IN_PROGRESS. In this class it is cleared only
   * when a launch fails or the capture directory cannot be made.
   */
  public NativeStoreReview pendingRequest;

  public CameraNativeHandler(MainActivity activity, AppNativeConfig config, PermissionBridge permissions, NativeFileBridge files) {
    this.activity = activity;
    this.config = config;
    this.permissions = permissions;
    this.files = files;
    // registerForActivityResult has to be called before the activity reaches STARTED, so this
    // handler must be built during activity setup. Activity results arrive in a
    // PluginResultHandler that holds this handler.
    this.launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PluginResultHandler(1, this));
  }

  @Override
  public boolean canHandle(String method) {
    return method.startsWith("camera.");
  }

  @Override
  public void handle(RpcRequest request, PluginResultHandler callback) {
    String method = request.method;
    switch (method) {
      case "camera.capturePhoto":
      case "camera.open":
        openCamera("photo", method, callback);
        return;
      case "camera.preview": openCamera("preview", method, callback); return;
      case "camera.scanQr": openCamera("analyzeQr", method, callback); return;
      case "camera.scanDocument": openCamera("document", method, callback); return;
      case "camera.analyze": openCamera("analyze", method, callback); return;
      case "camera.scanBarcode": openCamera("analyzeBarcode", method, callback); return;
      case "camera.captureVideo":
        // With direct access enabled, video uses the in-app camera in "video" mode. Otherwise the
        // system video recorder is used, and no permission check happens here.
        if (config.isCapabilityEnabled("camera.direct")) {
          openCamera("video", "camera.captureVideo", callback);
          return;
        }
        if (!tryBeginOperation(new NativeStoreReview("camera.captureVideo", callback), callback)) return;
        launchIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), "No video camera is available.");
        return;
      case "camera.capture":
        if (!tryBeginOperation(new NativeStoreReview("camera.capture", callback), callback)) return;
        // The photo target is cacheDir/native/capture-<current millis>.jpg. If the directory can't
        // be created, the slot is released before the error is reported.
        File directory = new File(activity.getCacheDir(), "native");
        if (!directory.exists() && !directory.mkdirs()) {
          pendingRequest = null;
          callback.onResult(NativeResponse.error("NATIVE_ERROR", "Could not prepare a capture file.", true));
          return;
        }
        File file = new File(directory, "capture-" + System.currentTimeMillis() + ".jpg");
        // The FileProvider URI is kept as the pending request's context so it travels with the
        // request. The read/write grant flags let the external camera app write the photo into it.
        pendingRequest.context = FileProvider.getUriForFile(activity, activity.getPackageName() + ".update.fileprovider", file);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, (Uri) pendingRequest.context).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        launchIntent(capture, "No camera app is available.");
        return;
      case "camera.captureStory":
        openStoryCamera(request.payload, callback);
        return;
    }
    // Reached for any "camera." method not listed above, because canHandle accepts the whole
    // prefix.
    callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
  }

  /**
   * On rejection the error has already been sent to the callback, so callers only need to return
   * when this gives false.
   */
  public boolean tryBeginOperation(NativeStoreReview request, PluginResultHandler callback) {
    if (pendingRequest != null) {
      callback.onResult(NativeResponse.error("OPERATION_IN_PROGRESS", "Another camera operation is already active.", true));
      return false;
    }
    pendingRequest = request;
    return true;
  }

  public void openStoryCamera(JSONObject payload, PluginResultHandler callback) {
    if (!config.isCapabilityEnabled("camera.direct")) {
      callback.onResult(NativeResponse.error("CAPABILITY_DISABLED", "Direct camera access is not enabled.", true));
      return;
    }
    if (!"granted".equals(permissions.checkStatus("camera"))) {
      // Without camera permission, the payload and callback are handed to ensureGranted inside a
      // task object, and no operation slot is claimed yet.
      permissions.ensureGranted("camera", new UploadTask(this, payload, callback, 1), callback);
      return;
    }
    if (!tryBeginOperation(new NativeStoreReview("camera.captureStory", callback), callback)) return;
    String title = payload.optString("title", "");
    long remainingMs = payload.optLong("remainingMs", 10L * 60_000L);
    // The title is cut to 120 characters and remainingMs is clamped to 0..600000 ms. A missing
    // value gives 600000, 900000 becomes 600000, and -5 becomes 0.
    Intent intent = new Intent(activity, AppNativeStoryCameraActivity.class)
        .putExtra("title", title.length() > 120 ? title.substring(0, 120) : title)
        .putExtra("remainingMs", Math.max(0L, Math.min(10L * 60_000L, remainingMs)));
    // Set before launching so the web view keeps running behind the story camera. launchIntent
    // resets it if the launch fails.
    activity.keepWebViewRunning = true;
    launchIntent(intent, "The story camera is unavailable in this build.");
  }

  public void openCamera(String mode, String method, PluginResultHandler callback) {
    if (!config.isCapabilityEnabled("camera.direct")) {
      callback.onResult(NativeResponse.error("CAPABILITY_DISABLED", "Direct camera access is not enabled.", true));
      return;
    }
    if (!"granted".equals(permissions.checkStatus("camera"))) {
      permissions.ensureGranted("camera", new NativeRequestTask(this, mode, method, callback, 4), callback);
      return;
    }
    if (!tryBeginOperation(new NativeStoreReview(method, callback), callback)) return;
    Intent intent = new Intent(activity, AppNativeCameraActivity.class).putExtra("mode", mode);
    launchIntent(intent, "The direct camera is unavailable in this build.");
  }

  /**
   * If launch throws (for example when no activity matches the intent), the slot is released and
   * the error goes to the callback stored on the pending request.
   */
  public void launchIntent(Intent intent, String unavailableMessage) {
    try {
      launcher.launch(intent);
    } catch (Exception exception) {
      NativeStoreReview request = pendingRequest;
      pendingRequest = null;
      if (request != null && "camera.captureStory".equals(request.guard)) {
        activity.keepWebViewRunning = false;
      }
      if (request != null) {
        ((PluginResultHandler) request.callback).onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", unavailableMessage, true));
      }
    }
  }
}
