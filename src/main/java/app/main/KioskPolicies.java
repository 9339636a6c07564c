/*
 * Static helpers. Most are one-call forwards to newer platform APIs for text, handlers, executors,
 * display cutout insets, icons, package versions and network requests. There is also a cached
 * isolated-process check and the kiosk lock-task flow. buildKioskStatus merges a policy JSON with
 * defaults and live device facts into a status carrying allowed and reason. enterKioskMode calls
 * it first, and only when it is allowed sets the lock-task packages and features before starting
 * lock task.
 */
package app.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.icu.text.DecimalFormatSymbols;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.PrecomputedText;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.TextView;

import app.bridge.NativeResponse;
import com.google.common.base.Strings;
import com.google.common.base.VerifyException;

import androidx.work.Logger;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class KioskPolicies {
  /**
   * Null means the value is not computed yet. The first isIsolatedProcess call fills it, and later
   * calls return it without checking again.
   */
  public static Boolean isolatedCache;
  public static String[] digitStrings(DecimalFormatSymbols symbols) {
    return symbols.getDigitStrings();
  }
  public static PrecomputedText.Params textMetricsParams(TextView view) {
    return view.getTextMetricsParams();
  }
  public static boolean isIsolatedProcess() {
    Boolean value = isolatedCache;
    if (value == null) {
      // API 28 and later have a public method. Earlier levels reach the hidden method by
      // reflection, and any reflective failure is cached as not isolated.
      if (Build.VERSION.SDK_INT >= 28) {
        value = android.os.Process.isIsolated();
      } else {
        try {
          Class<?>[] empty = {};
          Method method = android.os.Process.class.getDeclaredMethod("isIsolated", empty);
          Object[] noArgs = {};
          Object result = method.invoke(null, noArgs);
          // A null result throws VerifyException, which is not a ReflectiveOperationException, so
          // it leaves this method and isolatedCache stays null.
          if (result == null) {
            throw new VerifyException(
                Strings.lenientFormat("expected a non-null reference", new Object[] {}));
          }
          value = (Boolean) result;
        } catch (ReflectiveOperationException ex) {
          value = false;
        }
      }
      isolatedCache = value;
    }
    return value;
  }
  public static Handler createAsyncHandler(Looper looper) {
    return android.os.Handler.createAsync(looper);
  }
  /**
   * This does the same as createAsyncHandler: messages from an async handler are not held back by
   * synchronization barriers.
   */
  public static Handler newAsyncMainHandler(Looper looper) {
    return android.os.Handler.createAsync(looper);
  }
  public static Executor newMainExecutor(Context context) {
    return context.getMainExecutor();
  }
  public static void setFirstBaselineHeight(TextView view, int heightPx) {
    view.setFirstBaselineToTopHeight(heightPx);
  }
  public static String processName() {
    return Application.getProcessName();
  }
  public static ClassLoader webViewClassLoader() {
    return WebView.getWebViewClassLoader();
  }
  public static int safeInsetBottom(DisplayCutout cutout) {
    return cutout.getSafeInsetBottom();
  }
  public static int safeInsetLeft(DisplayCutout cutout) {
    return cutout.getSafeInsetLeft();
  }
  public static int safeInsetRight(DisplayCutout cutout) {
    return cutout.getSafeInsetRight();
  }
  public static int safeInsetTop(DisplayCutout cutout) {
    return cutout.getSafeInsetTop();
  }
  public static int scaledHoverSlop(ViewConfiguration configuration) {
    return configuration.getScaledHoverSlop();
  }
  public static boolean showMenuShortcutsWhenKeyboardPresent(ViewConfiguration configuration) {
    return configuration.shouldShowMenuShortcutsWhenKeyboardPresent();
  }
  /**
   * The icon helpers take Object and cast it, so an argument that is not an Icon throws
   * ClassCastException.
   */
  public static int iconTypeValue(Object icon) {
    return ((Icon) icon).getType();
  }
  public static int iconResIdValue(Object icon) {
    return ((Icon) icon).getResId();
  }
  public static String iconResPackageValue(Object icon) {
    return ((Icon) icon).getResPackage();
  }
  public static Uri iconUriValue(Object icon) {
    return ((Icon) icon).getUri();
  }
  /**
   * getLongVersionCode combines versionCode with versionCodeMajor in the upper 32 bits.
   */
  public static final long longVersionCode(PackageInfo info) {
    return info.getLongVersionCode();
  }
  /**
   * The fixed "retry_token" lets a caller cancel every task posted this way with
   * removeCallbacksAndMessages("retry_token").
   */
  public static boolean postDelayedWithToken(Handler handler, Runnable task, long delayMillis) {
    return handler.postDelayed(task, "retry_token", delayMillis);
  }
  public static NetworkRequest buildNetworkRequest(int[] capabilities, int[] transports) {
    NetworkRequest.Builder builder = new NetworkRequest.Builder();
    // A capability the builder rejects with IllegalArgumentException is skipped, with a WARN log
    // only if that level is loggable, so one unsupported capability does not fail the request.
    // Transports have no such guard.
    for (int capability : capabilities) {
      try {
        builder.addCapability(capability);
      } catch (IllegalArgumentException ex) {
        Logger logger = Logger.get();
        String tag = Logger.tagWithPrefix("NetworkRequestCompat");
        String message = "Ignoring adding capability '" + capability + "'";
        if (Log.isLoggable(tag, Log.WARN)) {
          Log.w(tag, message, ex);
        }
      }
    }
    for (int transport : transports) {
      builder.addTransportType(transport);
    }
    return builder.build();
  }
  public static boolean hasCapability(NetworkRequest request, int capability) {
    return request.hasCapability(capability);
  }
  public static boolean hasTransport(NetworkRequest request, int transport) {
    return request.hasTransport(transport);
  }
  public static JSONObject buildKioskStatus(
      Activity activity,
      JSONObject policy,
      boolean isDebug) throws JSONException {
    JSONObject source;
    // A null policy is treated as empty, so every section falls back to its default.
    if (policy == null) source = new JSONObject(); else source = policy;
    JSONObject snapshot = new JSONObject();
    try {
      JSONObject kiosk = source.optJSONObject("kiosk");
      JSONObject controls = source.optJSONObject("controls");
      JSONObject integrity = source.optJSONObject("integrity");
      int version = source.optInt("version", 1);
      // version is clamped to at least 1, so 0 or -3 both become 1.
      version = Math.max(1, version);
      snapshot.put("version", version);
      // A missing kiosk section is built from the flat keys kioskMode and ownerApproval, with an
      // empty package list. A missing integrity section is built the same way from integrityMode.
      snapshot.put("kiosk", kiosk == null ? new JSONObject().put("mode", source.optString("kioskMode", "disabled")).put("ownerApproval", source.optBoolean("ownerApproval", false)).put("packages", new JSONArray()) : kiosk);
      // Missing controls default to every permission off.
      snapshot.put("controls", controls == null ? new JSONObject().put("allowStatusBar", false).put("allowNotifications", false).put("allowExternalLinks", false).put("allowScreenshot", false).put("allowAppExit", false) : controls);
      snapshot.put("integrity", integrity == null ? new JSONObject().put("mode", source.optString("integrityMode", "disabled")).put("cloudProjectNumber", JSONObject.NULL) : integrity);
      snapshot.put("managedConfig", source.optJSONObject("managedConfig") == null ? new JSONObject() : source.optJSONObject("managedConfig"));
      // A missing rollback section defaults to enabled.
      snapshot.put("rollback", source.optJSONObject("rollback") == null ? new JSONObject().put("enabled", true) : source.optJSONObject("rollback"));
    } catch (Exception _ex) {
      // A failure keeps the sections written so far.
    }
    JSONObject kiosk = snapshot.optJSONObject("kiosk");
    String mode = kiosk == null ? "disabled" : kiosk.optString("mode", "disabled");
    boolean ownerApproval = kiosk != null && kiosk.optBoolean("ownerApproval", false);
    DevicePolicyManager devicePolicyManager = activity.getSystemService(DevicePolicyManager.class);
    boolean deviceOwner = devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(activity.getPackageName());
    ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    boolean lockTaskActive = manager != null && manager.isInLockTaskMode();
    // All four conditions are needed. For example, mode "lock_task", ownerApproval true, device
    // owner and a release build give allowed true.
    boolean allowed = "lock_task".equals(mode) && ownerApproval && deviceOwner && !isDebug;
    // Reparsing the snapshot gives status its own copies of the sections, some of which may be the
    // policy's own objects.
    JSONObject status = new JSONObject(snapshot.toString());
    status.put("deviceOwner", deviceOwner);
    status.put("lockTaskActive", lockTaskActive);
    status.put("allowed", allowed);
    String reason;
    // Reasons are checked in order: device owner first, then debug. A non-debug device owner whose
    // mode is not "lock_task" or that lacks ownerApproval gets KIOSK_POLICY_DISABLED.
    if (allowed) {
      reason = "OK";
    } else if (!deviceOwner) {
      reason = "DEVICE_OWNER_REQUIRED";
    } else if (isDebug) {
      reason = "KIOSK_DISABLED_IN_DEBUG";
    } else {
      reason = "KIOSK_POLICY_DISABLED";
    }
    status.put("reason", reason);
    return status;
  }
  public static JSONObject enterKioskMode(
      Activity activity,
      JSONObject policy,
      boolean isDebug) throws JSONException {
    JSONObject status = buildKioskStatus(activity, policy, isDebug);
    if (!status.optBoolean("allowed", false)) {
      // The error message is the reason code, for example DEVICE_OWNER_REQUIRED.
      String message = status.optString("reason", "Kiosk is not allowed.");
      return NativeResponse.error("KIOSK_NOT_ALLOWED", message, false);
    }
    DevicePolicyManager devicePolicyManager = activity.getSystemService(DevicePolicyManager.class);
    if (devicePolicyManager == null) {
      return NativeResponse.error("DEVICE_OWNER_REQUIRED", "Device Owner is unavailable.", false);
    }
    // This component names the app's device-admin receiver, which the policy calls below act
    // through.
    ComponentName admin = new ComponentName(activity, AppDeviceAdminReceiver.class);
    // The set keeps insertion order with this app first and drops duplicate names.
    Set<String> allowedPackages = new LinkedHashSet();
    allowedPackages.add(activity.getPackageName());
    JSONObject kiosk = status.optJSONObject("kiosk");
    JSONArray configured = kiosk.optJSONArray("packages");
    if (configured != null) {
      for (int index = 0; index < configured.length(); index++) {
        String packageName = configured.optString(index, "");
        // Only lowercase dotted names with at least two segments pass, so "com.example.app" is
        // kept while "app" or "Com.Example" are skipped without error.
        if (packageName.matches("^[a-z][a-z0-9_]*(?:\\.[a-z][a-z0-9_]*)+$")) {
          allowedPackages.add(packageName);
        }
      }
    }
    String[] lockTaskPackages = new String[] {};
    // setLockTaskPackages replaces the whole allow-list, so packages left out of this call lose
    // lock-task permission.
    devicePolicyManager.setLockTaskPackages(admin, allowedPackages.toArray(lockTaskPackages));
    if (Build.VERSION.SDK_INT >= 28) {
      JSONObject controls = status.optJSONObject("controls");
      boolean withNotifications = controls != null
          && controls.optBoolean("allowNotifications", false);
      // On API 28+, every lock-task feature except notifications is off, and notifications only
      // when controls allow them, together with home, which the platform requires for them.
      int lockTaskFeatures = withNotifications
          ? DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS
              | DevicePolicyManager.LOCK_TASK_FEATURE_HOME
          : 0;
      devicePolicyManager.setLockTaskFeatures(admin, lockTaskFeatures);
    }
    // This runs after the allow-list is set, so the app's own package is permitted to enter lock
    // task.
    activity.startLockTask();
    // The reply lists the packages actually applied, with this app first.
    return NativeResponse.success(
        new JSONObject()
            .put("entered", true)
            .put("packages", new JSONArray(allowedPackages)));
  }
  public static void jobNetwork(JobParameters parameters) {
    parameters.getNetwork();
  }
}
