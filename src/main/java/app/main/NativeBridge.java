/*
 * Serves as the native end of a WebView bridge. A static set lists the accepted action names, and
 * most instance methods each handle one action: they read a JSONObject of arguments, do the
 * Android work (dialogs, pickers, window bars, downloads, encrypted storage, biometrics, media),
 * and reply through a ResponseRelay with a NativeResponse success or error. Invalid arguments get
 * an INVALID_ARGUMENT reply and the method returns before any side effect. Every secure-storage
 * read or write goes through openSecurePrefs, which creates the keystore master key if needed
 * before opening the encrypted preferences. Dialog and picker actions hand the relay to listeners,
 * so their reply arrives later, from user input.
 */
package app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.security.crypto.EncryptedSharedPreferences;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.spotyfa.app.R;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.crypto.KeyGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.NativeResponse;

/**
 * The only mutable instance state is the three public loading fields. Every other field is final
 * and is set once in the constructor.
 */
public final class NativeBridge {
    /**
     * Raw HashSet of action strings, filled once by the static block below and then only read.
     * Lookups match the exact, case-sensitive string, so an action can be accepted only after its
     * name is added here.
     */
    public static final HashSet supportedActions = new HashSet();
    /** The same set, under the name the action handler reads. */
    public static final HashSet supportedMethods = supportedActions;
    public final NetworkStatusHandler networkStatusHandler;
    public final MainActivity activity;
    /**
     * Incremented on every showLoading call, including the call that updateLoadingProgress makes
     * when no dialog is open.
     */
    public int loadingCount;
    /**
     * Holds the one loading dialog currently on screen. showLoading dismisses any previous dialog
     * before it replaces this one, and updateLoadingProgress treats null as "nothing showing".
     */
    public AlertDialog loadingDialog;
    /**
     * The horizontal bar inside loadingDialog. It is set together with the dialog, and
     * updateLoadingProgress needs both fields to be non-null.
     */
    public ProgressBar loadingProgressBar;
    public final ExperienceConfig experienceFlags;
    /**
     * Created by the constructor from the activity. The storeFlow field refers to the same
     * instance, so both names reach one object.
     */
    public final StoreFlow secondaryHelper;
    public final UsbTransport usbTransport;
    public final UiHostHandler uiHostHandler;
    public final AppNativeShellCoordinator shellCoordinator;
    /**
     * Supplied by the caller. It is a separate StoreFlow from secondaryHelper, which the bridge
     * builds itself.
     */
    public final StoreFlow eventDispatcher;
    public final WebView webView;
    /** The store flow, under the name the action handler reads. */
    public final StoreFlow storeFlow;
    /** Serialises creating the master key in the Android keystore. */
    private static final Object SECURE_PREFS_LOCK = new Object();

    static {
        // Registers every accepted action name in a fixed order. Order has no effect, because the
        // set only answers membership.
        Collections.addAll(supportedActions, "navigation.pop", "navigation.close", "navigation.push", "navigation.setTitle");
        Collections.addAll(supportedActions, "navigation.setBackButton", "appBar.configure", "tabs.setSelected", "tabs.setBadge");
        Collections.addAll(supportedActions, "tabs.clearBadge", "picker.date", "picker.time", "picker.dateTime");
        Collections.addAll(supportedActions, "picker.select", "ui.bottomSheet", "ui.snackbar", "ui.alert");
        Collections.addAll(supportedActions, "ui.toast", "ui.confirm", "loading.show", "loading.hide");
        Collections.addAll(supportedActions, "loading.progress", "ui.loading.show", "ui.loading.hide", "refresh.complete");
        Collections.addAll(supportedActions, "splash.hide", "screen.getSafeArea", "screen.setEdgeToEdge", "keyboard.hide");
        Collections.addAll(supportedActions, "keyboard.setResizeMode", "statusBar.configure", "navigationBar.configure", "theme.get");
        Collections.addAll(supportedActions, "offline.getStatus", "offline.retry", "offline.clearCache", "network.getStatus");
        Collections.addAll(supportedActions, "download.start", "viewer.openPdf", "viewer.openFile", "mediaPlayer.open");
        Collections.addAll(supportedActions, "mediaSession.open", "mediaSession.play", "mediaSession.pause", "mediaSession.seek");
        Collections.addAll(supportedActions, "mediaSession.setPlaylist", "mediaSession.next", "mediaSession.previous", "mediaSession.skipTo");
        Collections.addAll(supportedActions, "mediaSession.setRepeatMode", "mediaSession.setShuffle", "mediaSession.stop",
                "mediaSession.setMetadata");
        Collections.addAll(supportedActions, "mediaSession.status", "usb.listDevices", "usb.connect", "usb.disconnect");
        Collections.addAll(supportedActions, "usb.write", "usb.status", "serial.open", "serial.close");
        Collections.addAll(supportedActions, "serial.write", "serial.status", "printer.listDevices", "printer.connect");
        Collections.addAll(supportedActions, "printer.disconnect", "printer.print", "printer.status", "pip.enter");
        Collections.addAll(supportedActions, "secureStorage.set", "secureStorage.get", "secureStorage.remove", "secureStorage.clear");
        Collections.addAll(supportedActions, "biometric.protectSecret", "biometric.unlockSecret", "accessibility.getSettings",
                "accessibility.announce");
        Collections.addAll(supportedActions, "security.setScreenCaptureAllowed", "device.getLocale", "store.requestReview", "store.openAppPage");
        Collections.addAll(supportedActions, "app.checkUpdate", "app.startUpdate", "openUrl", "deepLinks.getInitialUrl");
        Collections.addAll(supportedActions, "haptics.selection", "haptics.light", "haptics.medium", "haptics.heavy");
        supportedActions.add("haptics.success");
        supportedActions.add("haptics.warning");
        supportedActions.add("haptics.error");
    }

    /**
     * Stores the injected collaborators and builds the two helpers owned by the bridge: a
     * UsbTransport and a StoreFlow, both tied to the activity.
     */
    public NativeBridge(MainActivity activity, WebView webView, ExperienceConfig experienceFlags, AppNativeShellCoordinator shellCoordinator, UiHostHandler uiHostHandler, NetworkStatusHandler networkStatusHandler, StoreFlow eventDispatcher) {
        this.activity = activity;
        this.webView = webView;
        this.experienceFlags = experienceFlags;
        this.shellCoordinator = shellCoordinator;
        this.uiHostHandler = uiHostHandler;
        this.networkStatusHandler = networkStatusHandler;
        this.eventDispatcher = eventDispatcher;
        this.usbTransport = new UsbTransport(activity);
        this.secondaryHelper = new StoreFlow(activity);
        // Aliases the same StoreFlow object created just above, so secondaryHelper and storeFlow
        // cannot diverge.
        this.storeFlow = this.secondaryHelper;
    }

    /**
     * Builds a "store.review.result" analytics event from a review or app-page result and sends it
     * through the activity's tracker. Any exception while building or sending is swallowed, so
     * reporting never disturbs the caller.
     */
    public static void reportStoreReviewResult(NativeBridge bridge, String action, JSONObject result, String errorCode) {
        AnalyticsTracker analyticsTracker = bridge.activity.analytics;
        // With no tracker configured, nothing is built and the method returns at once.
        if (analyticsTracker == null) return;
        try {
            // When result is null the event reports store DIRECT and mode ERROR, with all three
            // flags false. When a result lacks a mode the event reports UNKNOWN, and missing
            // booleans read as false.
            JSONObject payload = new JSONObject()
                    .put("action", action)
                    .put("store", result == null ? "DIRECT" : result.optString("store", "DIRECT"))
                    .put("mode", result == null ? "ERROR" : result.optString("mode", "UNKNOWN"))
                    .put("requested", result != null && result.optBoolean("requested", false))
                    .put("opened", result != null && result.optBoolean("opened", false))
                    .put("launched", result != null && result.optBoolean("launched", false));
            // fallbackReason is copied only when the result carries that key. Otherwise the event
            // has no such field at all, rather than an empty one.
            if (result != null && result.has("fallbackReason")) {
                payload.put("fallbackReason", result.optString("fallbackReason", ""));
            }
            // errorCode must be non-null. A null value throws inside the try, lands in the catch,
            // and the event is never tracked. An empty string simply omits the field.
            if (!errorCode.isEmpty()) {
                payload.put("errorCode", errorCode);
            }
            analyticsTracker.track("store.review.result", payload);
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns a year-month-day string into epoch milliseconds at UTC midnight of that day. It
     * returns null for null, blank or unparseable input, so callers can fall back to their own
     * default.
     */
    public static Long parseDateToMillis(String date) {
        if (date == null || date.trim().isEmpty()) return null;
        try {
            // A new formatter is built on each call because SimpleDateFormat instances are not
            // thread-safe, and sharing one could corrupt concurrent parses.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // The UTC zone makes the result independent of the device zone: the same string always
            // maps to the same instant.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The input is trimmed first. parse(String) ignores text after the date, so a value
            // with a trailing time still yields its date. The default lenient mode rolls
            // out-of-range fields over instead of failing.
            Date parsed = formatter.parse(date.trim());
            return parsed == null ? null : parsed.getTime();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Sets the hour and minute of the given calendar from an "H:mm"-style string. Blank input, or
     * input without a colon, leaves the calendar untouched.
     */
    public static void applyTimeToCalendar(String time, Calendar calendar) {
        if (time == null || time.trim().isEmpty()) return;
        String[] parts = time.trim().split(":");
        // "9" splits into one part and is ignored. "9:30:15" gives three parts, and only the first
        // two are used, so seconds are dropped.
        if (parts.length < 2) return;
        try {
            // The hour is set before the minute is parsed. For "9:xx", the hour becomes 9 and then
            // the minute parse throws, leaving the original minute in place.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        } catch (Exception ignored) {
        }
    }

    /**
     * Replies with the shell's safe-area insets converted from pixels to density-independent
     * units. For example, a 96-pixel top inset at density 3.0 is reported as 32.0.
     */
    public final void getSafeAreaInsets(ResponseRelay responseRelay) throws JSONException {
        Insets insets = this.shellCoordinator.safeAreaInsets();
        float density = this.activity.getResources().getDisplayMetrics().density;
        JSONObject response = new JSONObject();
        response.put("top", insets.top / density);
        response.put("right", insets.right / density);
        response.put("bottom", insets.bottom / density);
        response.put("left", insets.left / density);
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Opens the encrypted preferences file used by every secure-storage action. It first makes
     * sure an AES-256 GCM master key exists in the Android keystore under a fixed alias, then
     * builds EncryptedSharedPreferences on top of it. Callers catch any exception and reply with
     * NATIVE_ERROR.
     */
    public final SharedPreferences openSecurePrefs() throws IOException, GeneralSecurityException {
        Context context = this.activity.getApplicationContext();
        keystore.AndroidKeyStoreStandIn.installIfMissing();
        // Purpose 3 combines encrypt and decrypt, as the check further down states. The alias, GCM
        // mode, NoPadding and a 256-bit size describe the master key the preferences expect.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("_androidx_security_master_key_", 3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256);
        KeyGenParameterSpec keyGenParameterSpec = builder.build();
        // These checks confirm that the built spec has exactly the shape required for the master
        // key. Any mismatch aborts before the keystore is touched.
        if (keyGenParameterSpec == null) {
            throw new NullPointerException("KeyGenParameterSpec was null after build() check");
        }
        if (keyGenParameterSpec.getKeySize() != 256) {
            throw new IllegalArgumentException("invalid key size, want 256 bits got " + keyGenParameterSpec.getKeySize() + " bits");
        }
        if (!Arrays.equals(keyGenParameterSpec.getBlockModes(), new String[]{"GCM"})) {
            throw new IllegalArgumentException("invalid block mode, want GCM got " + Arrays.toString(keyGenParameterSpec.getBlockModes()));
        }
        if (keyGenParameterSpec.getPurposes() != 3) {
            throw new IllegalArgumentException("invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got " + keyGenParameterSpec.getPurposes());
        }
        if (!Arrays.equals(keyGenParameterSpec.getEncryptionPaddings(), new String[]{"NoPadding"})) {
            throw new IllegalArgumentException("invalid padding mode, want NoPadding got " + Arrays.toString(keyGenParameterSpec.getEncryptionPaddings()));
        }
        // A spec that requires user authentication must allow a validity window of at least one
        // second. The spec built above never requests authentication.
        if (keyGenParameterSpec.isUserAuthenticationRequired() && keyGenParameterSpec.getUserAuthenticationValidityDurationSeconds() < 1) {
            throw new IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)");
        }
        // Create the master key in the Android keystore if it does not exist yet
        synchronized (SECURE_PREFS_LOCK) {
            // The lock serialises this check-then-create sequence, so two threads cannot both see
            // the alias missing and each generate a key.
            String keystoreAlias = keyGenParameterSpec.getKeystoreAlias();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading the AndroidKeyStore with a null parameter is the standard way to open the
            // device keystore.
            keyStore.load(null);
            // A key is generated only when the alias is absent. Generating again under an existing
            // alias would replace the key, and values already encrypted with it could no longer be
            // decrypted.
            if (!keyStore.containsAlias(keystoreAlias)) {
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    keyGenerator.init(keyGenParameterSpec);
                    keyGenerator.generateKey();
                } catch (ProviderException e) {
                    // ProviderException is unchecked. Wrapping it in GeneralSecurityException lets
                    // it travel the method's declared checked path.
                    throw new GeneralSecurityException(e.getMessage(), e);
                }
            }
        }
        String keystoreAlias = keyGenParameterSpec.getKeystoreAlias();
        Context applicationContext = context.getApplicationContext();
        // An application context is required by EncryptedSharedPreferences. The check fails fast
        // with a clear message instead of failing deeper inside.
        if (applicationContext == null) {
            throw new IllegalArgumentException("need an Android context");
        }
        // Both URIs are formed by prefixing the alias with the keystore scheme and then checked to
        // carry that prefix.
        String keyKeysetUri = "android-keystore://" + keystoreAlias;
        if (!keyKeysetUri.startsWith("android-keystore://")) {
            throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        String valueKeysetUri = "android-keystore://" + keystoreAlias;
        if (!valueKeysetUri.startsWith("android-keystore://")) {
            throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        // Preference names are encrypted with deterministic AES-256 SIV, so the same key name
        // always maps to the same stored entry and lookups work. Values use AES-256 GCM.
        return EncryptedSharedPreferences.create("appnative_secure_storage", keystoreAlias, applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /**
     * Removes every entry from the encrypted file and replies cleared:true. Any failure to open
     * storage gives the generic NATIVE_ERROR reply.
     */
    public final void clearSecureStorage(ResponseRelay responseRelay) {
        try {
            SharedPreferences.Editor editor = openSecurePrefs().edit();
            editor.clear();
            // apply() writes to disk asynchronously, so the success reply can be sent before the
            // write reaches storage.
            editor.apply();
            JSONObject response = new JSONObject();
            response.put("cleared", true);
            responseRelay.send(NativeResponse.success(response));
        } catch (Exception ignored) {
            responseRelay.send(NativeResponse.error("NATIVE_ERROR", "Secure storage is not available.", true));
        }
    }

    /**
     * Reads one secure value by a trimmed, non-empty key. When biometricRequired is true, the read
     * happens only after the prompt, through a SecureStorageTask that carries the key and the
     * relay.
     */
    public final void getSecureValue(JSONObject arguments, ResponseRelay responseRelay) {
        String key = arguments.optString("key", "").trim();
        if (key.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A secure storage key is required.", true));
            return;
        }
        // In the biometric branch nothing is replied here. The relay goes both to the task and to
        // the prompt callback.
        if (arguments.optBoolean("biometricRequired", false)) {
            authenticateBiometric(new SecureStorageTask(this, key, responseRelay, 0), responseRelay);
        } else {
            getSecureValue(key, responseRelay);
        }
    }

    /**
     * Deletes one entry by its trimmed key. A key that was never stored still gets removed:true,
     * because removing an absent preference is not an error.
     */
    public final void removeSecureValue(JSONObject arguments, ResponseRelay responseRelay) {
        String key = arguments.optString("key", "").trim();
        if (key.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A secure storage key is required.", true));
            return;
        }
        try {
            SharedPreferences.Editor editor = openSecurePrefs().edit();
            editor.remove(key);
            editor.apply();
            JSONObject response = new JSONObject();
            response.put("removed", true);
            responseRelay.send(NativeResponse.success(response));
        } catch (Exception ignored) {
            responseRelay.send(NativeResponse.error("NATIVE_ERROR", "Secure storage is not available.", true));
        }
    }

    /**
     * Stores a string under a trimmed key of 1 to 128 characters, with a value of at most 8192
     * characters. It optionally gates the write behind a biometric prompt.
     */
    public final void setSecureValue(JSONObject arguments, ResponseRelay responseRelay) {
        String key = arguments.optString("key", "").trim();
        if (key.isEmpty() || key.length() > 128) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A valid secure storage key is required.", true));
            return;
        }
        // A missing value is stored as an empty string. The length limit counts UTF-16 chars, not
        // bytes: 8192 chars pass, 8193 are rejected.
        String value = arguments.optString("value", "");
        if (value.length() > 8192) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "The secure storage value is too large.", true));
            return;
        }
        if (arguments.optBoolean("biometricRequired", false)) {
            // In the biometric path the write and the reply happen inside SecureStorePutTask once
            // the prompt allows it.
            authenticateBiometric(new SecureStorePutTask(this, key, value, responseRelay, 0), responseRelay);
        } else {
            storeSecureValue(key, value, responseRelay);
        }
    }

    /**
     * Applies the status-bar style and colour from the arguments and always replies
     * configured:true. Bad colour strings are silently skipped.
     */
    public final void configureStatusBar(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        Activity activity = this.activity;
        Window window = activity.getWindow();
        View decorView = activity.getWindow().getDecorView();
        int sdkVersion = Build.VERSION.SDK_INT;
        // Each SDK branch builds the same WindowInsetsControllerCompat on the window and its decor
        // view.
        WindowInsetsControllerCompat controller = sdkVersion >= 35
                ? new WindowInsetsControllerCompat(window, decorView)
                : sdkVersion >= 30
                ? new WindowInsetsControllerCompat(window, decorView)
                : sdkVersion >= 26
                ? new WindowInsetsControllerCompat(window, decorView)
                : new WindowInsetsControllerCompat(window, decorView);
        // Only "light" and "dark" change the bar appearance. "default" or any other value leaves
        // the current appearance as it is.
        String style = arguments.optString("style", "default");
        if ("light".equals(style)) {
            controller.setAppearanceLightStatusBars(false);
        } else if ("dark".equals(style)) {
            controller.setAppearanceLightStatusBars(true);
        }
        // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of colour names. Anything else
        // throws and is ignored, keeping the previous colour.
        if (arguments.has("background")) {
            try {
                activity.getWindow().setStatusBarColor(Color.parseColor(arguments.optString("background")));
            } catch (Exception ignored) {
            }
        }
        // The transparent flag is applied after background, so it wins when both are given.
        if (arguments.optBoolean("transparent", false)) {
            activity.getWindow().setStatusBarColor(0);
        }
        JSONObject response = new JSONObject();
        response.put("configured", true);
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Clears one tab's badge in the shell. The tab is named by "tabId", falling back to "id" when
     * tabId is absent.
     */
    public final void clearTabBadge(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        String id = arguments.optString("tabId", arguments.optString("id", "")).trim();
        if (id.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A tab id is required.", true));
        } else {
            this.shellCoordinator.clearTabBadge(id);
            JSONObject response = new JSONObject();
            response.put("cleared", true);
            responseRelay.send(NativeResponse.success(response));
        }
    }

    /**
     * Sets a tab badge count. An explicit "count" wins. Otherwise, a numeric "text" becomes that
     * number, non-numeric text becomes 1, and empty text becomes 0. For example, "5" gives 5,
     * "new" gives 1 and "" gives 0.
     */
    public final void setTabBadge(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        int intValue = 0;
        String id = arguments.optString("tabId", arguments.optString("id", "")).trim();
        if (id.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A tab id is required.", true));
        } else {
            // When "count" is present, "text" is ignored even if both are sent. A non-numeric
            // count reads as 0.
            if (arguments.has("count")) {
                intValue = arguments.optInt("count", 0);
            } else {
                String text = arguments.optString("text", "");
                if (text != null && !text.trim().isEmpty()) {
                    // 1 is the fallback for text that does not parse, so any non-empty label still
                    // shows a badge.
                    intValue = 1;
                    try {
                        intValue = Integer.parseInt(text.trim());
                    } catch (Exception ignored) {
                    }
                }
            }
            this.shellCoordinator.setTabBadge(id, intValue);
            JSONObject response = new JSONObject();
            response.put("applied", true);
            responseRelay.send(NativeResponse.success(response));
        }
    }

    /**
     * Asks the shell to select the tab named by "tabId" or "id" and replies selected:true. No
     * check is made here that such a tab exists.
     */
    public final void setSelectedTab(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        String id = arguments.optString("tabId", arguments.optString("id", "")).trim();
        if (id.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A tab id is required.", true));
        } else {
            this.shellCoordinator.setSelectedTab(id);
            JSONObject response = new JSONObject();
            response.put("selected", true);
            responseRelay.send(NativeResponse.success(response));
        }
    }

    /**
     * Shows a one-button alert. The title defaults to the app name and the button to the system OK
     * label. The reply comes later, from the button listener or the cancel listener.
     */
    public final void showAlert(JSONObject arguments, ResponseRelay responseRelay) {
        String message = arguments.optString("message", "").trim();
        if (message.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "An alert message is required.", true));
            return;
        }
        new AlertDialog.Builder(this.activity)
                .setTitle(arguments.optString("title", this.activity.getString(R.string.app_name)))
                .setMessage(message)
                .setPositiveButton(arguments.optString("okLabel", this.activity.getString(android.R.string.ok)), new ItemClickListener(0, responseRelay))
                .setOnCancelListener(new CancelReplyListener(responseRelay, 1))
                .show();
    }

    /**
     * Shows a bottom sheet with one button per item, taken from "items" or else "actions",
     * followed by a cancel button. Replies come later, from the item, cancel or dismiss listeners.
     */
    public final void showBottomSheet(JSONObject arguments, ResponseRelay responseRelay) {
        JSONArray items = arguments.optJSONArray("items");
        if (items == null) {
            items = arguments.optJSONArray("actions");
        }
        if (items == null || items.length() == 0) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "At least one bottom sheet item is required.", true));
            return;
        }
        TypedValue typedValue = new TypedValue();
        MainActivity activity = this.activity;
        // The theme's bottomSheetDialogTheme is used when it resolves. Otherwise the Design
        // library's light bottom-sheet style is used.
        int themeResId = activity.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, typedValue, true) ? typedValue.resourceId : R.style.Theme_Design_Light_BottomSheetDialog;
        BottomSheetDialog sheet = new BottomSheetDialog(activity, themeResId);
        TypedArray edgeToEdgeAttributes = sheet.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.enableEdgeToEdge});
        edgeToEdgeAttributes.recycle();
        TypedArray edgeToEdgeAttributes2 = sheet.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.enableEdgeToEdge});
        edgeToEdgeAttributes2.recycle();
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // 12 dp is converted to pixels by density. For example, density 2.0 gives 24 px of padding
        // on each side.
        int padding = (int) (12.0f * this.activity.getResources().getDisplayMetrics().density);
        linearLayout.setPadding(padding, padding, padding, padding);
        for (int index = 0; index < items.length(); index++) {
            // Non-object entries are skipped but still consume their index. A default id is
            // therefore "item-" plus the original position, so the third entry is "item-2" even if
            // an earlier one was skipped.
            JSONObject item = items.optJSONObject(index);
            if (item != null) {
                String id = item.optString("id", "item-" + index);
                String title = item.optString("title", id);
                Button button = new Button(activity);
                button.setText(title);
                if (item.optBoolean("destructive", false)) {
                    // Destructive items get a fixed red text colour. Other items keep the button's
                    // default colour.
                    button.setTextColor(-2937041);
                }
                // The listener receives the sheet, the item's id and its index, so it can dismiss
                // the sheet and report which entry was chosen.
                button.setOnClickListener(new SelectionClickListener(sheet, id, index, responseRelay));
                linearLayout.addView(button, new ViewGroup.LayoutParams(-1, -2));
            }
        }
        // The cancel button is always added last. Its label defaults to the app's cancel string.
        String cancelLabel = arguments.optString("cancelLabel", this.activity.getString(R.string.cancel));
        Button cancelButton = new Button(activity);
        cancelButton.setText(cancelLabel);
        cancelButton.setOnClickListener(new ActionClickListener(sheet, responseRelay, 0));
        linearLayout.addView(cancelButton, new ViewGroup.LayoutParams(-1, -2));
        sheet.setContentView(linearLayout);
        if (arguments.has("title")) {
            sheet.setTitle(arguments.optString("title"));
        }
        // Back presses or outside taps cancel the sheet. This listener then replies, so the caller
        // is not left without an answer.
        sheet.setOnCancelListener(new CancelReplyListener(responseRelay, 0));
        sheet.show();
    }

    /**
     * Shows a snackbar under the native root view. With an action title, the reply is left to the
     * action's click listener. Otherwise, shown:true is replied right after showing.
     */
    public final void showSnackbar(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        String message = arguments.optString("message", "").trim();
        if (message.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A snackbar message is required.", true));
            return;
        }
        View view = this.activity.findViewById(R.id.app_native_root);
        // durationMs is handed to Snackbar.make unchanged, and a missing value reads as 0.
        int durationMs = arguments.optInt("durationMs", 0);
        // Walk up the hierarchy to a CoordinatorLayout or the content frame
        ViewGroup parentGroup = null;
        // The walk climbs from the root view. It stops at the first CoordinatorLayout or at the
        // content FrameLayout. Along the way, each other FrameLayout replaces the remembered
        // candidate, so the highest one seen is kept.
        do {
            if (view instanceof CoordinatorLayout) {
                parentGroup = (ViewGroup) view;
                break;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    parentGroup = (ViewGroup) view;
                    break;
                }
                parentGroup = (ViewGroup) view;
            }
            if (view != null) {
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof View) {
                    view = (View) viewParent;
                } else {
                    view = null;
                }
            }
        } while (view != null);
        // With no coordinator or frame above the root, the exception propagates out of this method
        // and no reply is sent.
        if (parentGroup == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        Context context = parentGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // When both snackbar styles resolve in the theme, the Material layout is chosen. If either
        // is missing, the Design layout is chosen.
        int[] styleAttributes = {R.attr.snackbarButtonStyle, R.attr.snackbarTextViewStyle};
        TypedArray attributes = context.obtainStyledAttributes(styleAttributes);
        int resourceId = attributes.getResourceId(0, -1);
        int resourceId2 = attributes.getResourceId(1, -1);
        attributes.recycle();
        SnackbarContentLayout snackbarContentLayout = (SnackbarContentLayout) inflater.inflate(resourceId == -1 || resourceId2 == -1 ? R.layout.design_layout_snackbar_include : R.layout.mtrl_layout_snackbar_include, parentGroup, false);
        Snackbar snackbar = Snackbar.make(parentGroup, message, durationMs);
        JSONObject action = arguments.optJSONObject("action");
        if (action != null && action.has("title")) {
            String actionTitle = action.optString("title");
            ActionClickListener onClickListener = new ActionClickListener(action, responseRelay, 2);
            // The action button is reached through the snackbar's first child, which is its
            // content layout.
            Button actionView = ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView();
            // An empty title hides the action button and drops its listener. A non-empty title
            // shows it and routes clicks to the listener holding the action and the relay.
            if (TextUtils.isEmpty(actionTitle)) {
                actionView.setVisibility(View.GONE);
                actionView.setOnClickListener(null);
            } else {
                actionView.setVisibility(View.VISIBLE);
                actionView.setText(actionTitle);
                snackbar.setAction(actionTitle, onClickListener);
            }
        }
        snackbar.show();
        // This condition matches the one that installs the action listener, so exactly one of the
        // two paths answers the caller.
        if (action == null || !action.has("title")) {
            JSONObject response = new JSONObject();
            response.put("shown", true);
            responseRelay.send(NativeResponse.success(response));
        }
    }

    /**
     * Opens a file URL in whatever external app handles its type. It replies VIEWER_UNAVAILABLE
     * when no app can.
     */
    public final void openViewer(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        String url = arguments.optString("url", "").trim();
        if (url.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A file url is required.", true));
            return;
        }
        String lowerUrl = url.toLowerCase(Locale.US);
        Intent intent = new Intent("android.intent.action.VIEW");
        Uri uri = Uri.parse(url);
        // An explicit mimeType always wins. Otherwise the type is guessed from the lower-cased
        // extension, so "FILE.PDF" gives application/pdf and any unknown extension gives
        // application/octet-stream.
        String mimeType = arguments.optString("mimeType",
                lowerUrl.endsWith(".pdf") ? "application/pdf"
                        : lowerUrl.endsWith(".png") ? "image/png"
                        : (lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg")) ? "image/jpeg"
                        : "application/octet-stream");
        intent.setDataAndType(uri, mimeType);
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            responseRelay.send(NativeResponse.error("VIEWER_UNAVAILABLE", "No app can open this file.", true));
            return;
        }
        JSONObject response = new JSONObject();
        response.put("opened", true);
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Writes one string into encrypted storage and replies stored:true. It is used directly by
     * setSecureValue and by the biometric put task. Any failure replies NATIVE_ERROR.
     */
    public final void storeSecureValue(String key, String value, ResponseRelay responseRelay) {
        try {
            SharedPreferences securePrefs = openSecurePrefs();
            SharedPreferences.Editor editor = securePrefs.edit();
            editor.putString(key, value);
            editor.apply();
            JSONObject response = new JSONObject();
            response.put("stored", true);
            responseRelay.send(NativeResponse.success(response));
        } catch (Exception ignored) {
            responseRelay.send(NativeResponse.error("NATIVE_ERROR", "Secure storage is not available.", true));
        }
    }

    /**
     * Has accessibility services speak a non-empty message through the native root view, then
     * replies announced:true.
     */
    public final void announceForAccessibility(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        String message = arguments.optString("message", "").trim();
        if (message.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "An announcement message is required.", true));
            return;
        }
        // The app_native_root view must exist in the current layout. A null result would throw on
        // the next line instead of replying.
        View view = this.activity.findViewById(R.id.app_native_root);
        view.announceForAccessibility(message);
        JSONObject response = new JSONObject();
        response.put("announced", true);
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Reports accessibility-related settings. Only reduceMotion and fontScale are read from the
     * device; highContrast and screenReaderEnabled are reported as false by this method.
     */
    public final void getAccessibilitySettings(ResponseRelay responseRelay) throws JSONException {
        MainActivity activity = this.activity;
        Configuration config = activity.getResources().getConfiguration();
        JSONObject response = new JSONObject();
        // reduceMotion is true only when the global transition animation scale is exactly 0. An
        // unset value reads as 1.0, which gives false.
        response.put("reduceMotion", Settings.Global.getFloat(activity.getContentResolver(), "transition_animation_scale", 1.0f) == 0.0f);
        response.put("fontScale", config.fontScale);
        response.put("highContrast", false);
        response.put("screenReaderEnabled", false);
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Reports update information from the activity's update preferences and queues a background
     * refresh of them. Without an update checker, it replies with just updateAvailable:false.
     */
    public final void checkAppUpdate(ResponseRelay responseRelay) throws JSONException {
        MainActivity activity = this.activity;
        support.PreferencesHolder updateChecker = activity.updateChecker;
        JSONObject response = new JSONObject();
        response.put("updateAvailable", false);
        if (updateChecker == null) {
            responseRelay.send(NativeResponse.success(response));
            return;
        }
        ((ExecutorService) updateChecker.executor).execute(new BackgroundTask(8, updateChecker));
        // updateAvailable is true only when the stored target_code is greater than 26. A missing
        // key reads as 0, which gives false.
        response.put("updateAvailable", 26 < activity.getSharedPreferences("appbuilder_update_v1", 0).getInt("target_code", 0));
        response.put("mandatory", activity.isStopped);
        String versionName = activity.getSharedPreferences("appbuilder_update_v1", 0).getString("target_name", "");
        response.put("versionName", versionName == null ? "" : versionName);
        UpdatePrompt updatePrompt = activity.currentUpdateInfo();
        // storeUrl is empty when the activity has no current update prompt.
        response.put("storeUrl", updatePrompt != null ? updatePrompt.getStoreUrl() : "");
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Shows the system biometric prompt on the main executor, accepting strong biometrics or the
     * device credential. The runnable and relay go to BiometricGateCallback, which receives the
     * prompt's outcome.
     */
    public final void authenticateBiometric(Runnable runnable, ResponseRelay responseRelay) {
        MainActivity activity = this.activity;
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricGateCallback(runnable, responseRelay));
        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptInfoBuilder.setTitle(this.activity.getString(R.string.native_biometric_reason));
        // Strong biometrics or the device credential
        promptInfoBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        prompt.authenticate(promptInfoBuilder.build());
    }

    /**
     * Stores a secret of 1 to 8192 characters under a freshly generated key, behind a biometric
     * prompt. The reply comes from the put task.
     */
    public final void protectSecretWithBiometric(JSONObject arguments, ResponseRelay responseRelay) {
        String secret = arguments.optString("secret", "");
        if (secret.isEmpty() || secret.length() > 8192) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A valid secret is required.", true));
            return;
        }
        // A random UUID suffix gives every protected secret its own entry, so repeated calls never
        // overwrite each other.
        String key = "biometric_secret_" + UUID.randomUUID();
        authenticateBiometric(new SecureStorePutTask(this, key, secret, responseRelay, 1), responseRelay);
    }

    /**
     * Replies with the first locale in the current configuration: its language code, its country
     * code, and a layout direction derived from that locale.
     */
    public final void getDeviceLocale(ResponseRelay responseRelay) throws JSONException {
        Locale locale = this.activity.getResources().getConfiguration().getLocales().get(0);
        JSONObject response = new JSONObject();
        response.put("language", locale.getLanguage());
        response.put("region", locale.getCountry());
        // Languages written right to left give "rtl"; every other locale gives "ltr".
        response.put("direction", TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL ? "rtl" : "ltr");
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Queues a download into the public Downloads directory through the system DownloadManager. It
     * replies with the download id as a string.
     */
    public final void startDownload(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        String url = arguments.optString("url", "").trim();
        if (url.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A download url is required.", true));
            return;
        }
        // "download" is the system service name for DownloadManager. A null result means the
        // service is not available and gives CAPABILITY_UNAVAILABLE.
        DownloadManager downloadManager = (DownloadManager) this.activity.getSystemService("download");
        if (downloadManager == null) {
            responseRelay.send(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Download manager is not available.", true));
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The default file name is the URL's last path segment, or "download" when the URL has
        // none, as with a bare host.
        String lastPathSegment = Uri.parse(url).getLastPathSegment();
        if (lastPathSegment == null || lastPathSegment.isEmpty()) {
            lastPathSegment = "download";
        }
        String fileName = arguments.optString("fileName", lastPathSegment);
        // A name that would resolve outside the Downloads directory is rejected before anything is
        // queued.
        if (!isInsideDownloads(fileName)) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A valid download file name is required.", true));
            return;
        }
        request.setTitle(fileName);
        String mimeType = arguments.optString("mimeType", "");
        if (!mimeType.isEmpty()) {
            request.setMimeType(mimeType);
        }
        // The request is titled with the file name, and its notification visibility is set before
        // enqueueing.
        request.setNotificationVisibility(1);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        long downloadId = downloadManager.enqueue(request);
        JSONObject response = new JSONObject();
        // The id is sent as a string rather than a JSON number.
        response.put("downloadId", String.valueOf(downloadId));
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Checks that a file name, once resolved against the Downloads directory, stays strictly
     * inside it. For example, "a.pdf" passes; "../x" resolves to the parent and fails; "" resolves
     * to the directory itself and fails.
     */
    private static boolean isInsideDownloads(String fileName) {
        try {
            File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            // Appending the separator stops a sibling whose name merely starts with the base name
            // from matching. For example, "Downloads2/f" under the same parent does not start with
            // "Downloads/".
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Sets how the window reacts to the soft keyboard: "pan", "nothing", or otherwise "resize".
     * The value is matched case-insensitively. The reply reports the normalised mode, so an
     * unknown "zoom" comes back as "resize".
     */
    public final void setKeyboardResizeMode(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        String mode = arguments.optString("mode", "resize").trim().toLowerCase(Locale.US);
        int softInputMode = 16;
        if (mode.equals("pan")) {
            softInputMode = 32;
        } else if (mode.equals("nothing")) {
            softInputMode = 48;
            mode = "nothing";
        } else {
            mode = "resize";
        }
        // Each mode's window value is OR-ed with 2 before being applied to the window.
        this.activity.getWindow().setSoftInputMode(softInputMode | 2);
        JSONObject response = new JSONObject();
        response.put("mode", mode);
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Moves the open loading dialog into determinate mode at the given percentage. When no dialog
     * is open, it shows a new indeterminate one instead and replies shown:true from there.
     */
    public final void updateLoadingProgress(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        if (this.loadingDialog == null || this.loadingProgressBar == null) {
            showLoading(new JSONObject(), responseRelay);
            return;
        }
        this.loadingProgressBar.setIndeterminate(false);
        // Progress is clamped to 0 to 100, so 150 becomes 100 and -5 becomes 0. The clamped value
        // is the one echoed in the reply.
        int progress = Math.max(0, Math.min(100, arguments.optInt("progress", 0)));
        this.loadingProgressBar.setProgress(progress);
        // "text" takes precedence over "message". An empty result keeps the dialog's current
        // message.
        String text = arguments.optString("text", arguments.optString("message", "")).trim();
        if (!text.isEmpty()) {
            this.loadingDialog.setMessage(text);
        }
        JSONObject response = new JSONObject();
        response.put("updated", true);
        response.put("progress", progress);
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Opens a fresh, non-cancelable loading dialog holding an indeterminate horizontal bar, with
     * an optional message. Both the dialog and the bar are kept in fields for later updates.
     */
    public final void showLoading(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        this.loadingCount++;
        // Any earlier dialog is dismissed first, so at most one loading dialog is on screen
        // however often this runs.
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
        this.loadingProgressBar = null;
        String text = arguments.optString("text", arguments.optString("message", "")).trim();
        FrameLayout frameLayout = new FrameLayout(this.activity);
        int padding = (int) (24.0f * this.activity.getResources().getDisplayMetrics().density);
        frameLayout.setPadding(padding, padding, padding, padding);
        // The horizontal style is used so updateLoadingProgress can later switch the same bar to a
        // determinate percentage.
        this.loadingProgressBar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal);
        this.loadingProgressBar.setIndeterminate(true);
        frameLayout.addView(this.loadingProgressBar, new FrameLayout.LayoutParams(-1, -2));
        // The dialog is not cancelable, so the user cannot dismiss it; it can only be replaced or
        // closed by code.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setView(frameLayout).setCancelable(false);
        if (!text.isEmpty()) {
            builder.setMessage(text);
        }
        this.loadingDialog = builder.create();
        this.loadingDialog.show();
        JSONObject response = new JSONObject();
        response.put("shown", true);
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Forwards a media-session command and its arguments to AppMediaSessionService and replies
     * with the result it returns. An IllegalArgumentException becomes INVALID_ARGUMENT carrying
     * its message; other exceptions propagate.
     */
    public final void sendMediaCommand(String command, JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        try {
            responseRelay.send(NativeResponse.success(AppMediaSessionService.dispatchCommand(this.activity, command, arguments)));
        } catch (IllegalArgumentException exception) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", exception.getMessage(), true));
        }
    }

    /**
     * Applies the navigation-bar style and an optional colour in the same way as
     * configureStatusBar, without a transparent option. It always replies configured:true.
     */
    public final void configureNavigationBar(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        Activity activity = this.activity;
        Window window = activity.getWindow();
        View decorView = activity.getWindow().getDecorView();
        int sdkVersion = Build.VERSION.SDK_INT;
        WindowInsetsControllerCompat controller = sdkVersion >= 35
                ? new WindowInsetsControllerCompat(window, decorView)
                : sdkVersion >= 30
                ? new WindowInsetsControllerCompat(window, decorView)
                : sdkVersion >= 26
                ? new WindowInsetsControllerCompat(window, decorView)
                : new WindowInsetsControllerCompat(window, decorView);
        String style = arguments.optString("style", "default");
        if ("light".equals(style)) {
            controller.setAppearanceLightNavigationBars(false);
        } else if ("dark".equals(style)) {
            controller.setAppearanceLightNavigationBars(true);
        }
        if (arguments.has("background")) {
            try {
                activity.getWindow().setNavigationBarColor(Color.parseColor(arguments.optString("background")));
            } catch (Exception ignored) {
            }
        }
        JSONObject response = new JSONObject();
        response.put("configured", true);
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Loads a URL, or failing that a route, in the bridge's WebView. The string is passed to
     * loadUrl as given, with no scheme check.
     */
    public final void navigate(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        String url = arguments.optString("url", "").trim();
        if (url.isEmpty()) {
            url = arguments.optString("route", "").trim();
        }
        if (url.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A navigation url or route is required.", true));
        } else {
            this.webView.loadUrl(url);
            JSONObject response = new JSONObject();
            response.put("navigated", true);
            responseRelay.send(NativeResponse.success(response));
        }
    }

    /**
     * Decides visibility from "visible" when that key is present, otherwise from "enabled"
     * (defaulting to true). It passes the value to the shell as the backButton setting and echoes
     * it back as visible.
     */
    public final void configureAppBar(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        boolean visible;

        JSONObject config = new JSONObject();
        visible = arguments.has("visible") ? arguments.optBoolean("visible") : arguments.optBoolean("enabled", true);
        config.put("backButton", visible);
        this.shellCoordinator.configureAppBar(config);
        JSONObject configured = new JSONObject();
        configured.put("visible", visible);
        responseRelay.send(NativeResponse.success(configured));
    }

    /**
     * Clears the WebView cache and, if a page had failed, loads that page again. It replies
     * cleared:true whether or not a retry happened.
     */
    public final void clearOfflineCache(ResponseRelay responseRelay) throws JSONException {
        MainActivity activity = this.activity;
        NavigationHistory history = activity.webViewController;
        // The failed URL is read before reset() runs, and it is the URL retried afterwards.
        String retryUrl = history.failedUrl;
        history.reset();
        activity.webViewController.pageState.update(null);
        WebView webView = activity.webView;
        // Passing true also removes cached files on disk, not just the in-memory cache.
        webView.clearCache(true);
        if (retryUrl != null) {
            activity.webViewController.prepareRetry();
            activity.loadPage(retryUrl);
        }
        JSONObject result = new JSONObject();
        result.put("cleared", true);
        responseRelay.send(NativeResponse.success(result));
    }

    /**
     * Replies with online status. When offline it adds errorType "offline" and canRetry. When
     * online, those fields are added with errorType "page" only if the error panel is visible.
     */
    public final void getNetworkStatus(ResponseRelay responseRelay) throws JSONException {
        JSONObject status = new JSONObject();
        MainActivity mainActivity = this.activity;
        boolean isOnline = mainActivity.isOnline();
        status.put("online", isOnline);
        if (!isOnline) {
            status.put("errorType", isOnline ? "page" : "offline");
            status.put("canRetry", true);
        } else {
            View errorPanel = mainActivity.errorPanel;
            if (errorPanel != null && errorPanel.getVisibility() == View.VISIBLE) {
                status.put("errorType", isOnline ? "page" : "offline");
                status.put("canRetry", true);
            }
        }
        responseRelay.send(NativeResponse.success(status));
    }

    /**
     * Opens a URL whose scheme is http, https, tel, mailto or sms. The scheme is matched
     * case-insensitively, and any other scheme, or none, is rejected.
     */
    public final void openUrl(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        String url = arguments.optString("url", "").trim();
        if (url.isEmpty()) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "A url is required.", true));
            return;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if (!"https".equals(scheme) && !"http".equals(scheme) && !"tel".equals(scheme) && !"mailto".equals(scheme) && !"sms".equals(scheme)) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "This url scheme is not allowed.", true));
            return;
        }
        // mode "inApp" loads http(s) URLs in the bridge's WebView. Every other case, including
        // inApp with a tel or mailto URL, goes to an external app through ACTION_VIEW.
        if ("inApp".equals(arguments.optString("mode", "system")) && ("https".equals(scheme) || "http".equals(scheme))) {
            this.webView.loadUrl(url);
        } else {
            try {
                this.activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            } catch (ActivityNotFoundException ignored) {
                responseRelay.send(NativeResponse.error("CAPABILITY_UNAVAILABLE", "No app can open this url.", true));
                return;
            }
        }
        JSONObject response = new JSONObject();
        response.put("opened", true);
        responseRelay.send(NativeResponse.success(response));
    }

    /**
     * Shows a Material date picker preselected to the "value" date. The positive and negative
     * listeners send the reply.
     */
    public final void pickDate(JSONObject arguments, ResponseRelay responseRelay) {
        String value = arguments.optString("value");
        long currentTimeMillis = System.currentTimeMillis();
        Long parsed = parseDateToMillis(value);
        // A missing or unparseable value falls back to the current instant.
        long dateToMillis = parsed != null ? parsed.longValue() : currentTimeMillis;
        MaterialDatePicker.Builder<Long> datePicker = MaterialDatePicker.Builder.datePicker();
        datePicker.setSelection(dateToMillis);
        parseDateToMillis(arguments.optString("min"));
        parseDateToMillis(arguments.optString("max"));
        MaterialDatePicker<Long> picker = datePicker.build();
        DatePickedCallback dateConsumer = new DatePickedCallback(responseRelay);
        picker.addOnPositiveButtonClickListener(dateConsumer);
        PickerCancelListener pickerCancelListener = new PickerCancelListener(responseRelay, 3);
        picker.addOnNegativeButtonClickListener(pickerCancelListener);
        // The picker is a fragment shown through the activity's support fragment manager, under a
        // fixed tag.
        picker.show(this.activity.getSupportFragmentManager(), "appnative-date");
    }

    /**
     * Starts a two-step date-time pick. The date picker comes first, preselected from a
     * "dateTHH:mm" value. The device-zone calendar goes to the callback, which carries on with the
     * time and the reply.
     */
    public final void pickDateTime(JSONObject arguments, ResponseRelay responseRelay) {
        Calendar calendar = Calendar.getInstance();
        String value = arguments.optString("value");
        if (value != null && !value.trim().isEmpty()) {
            String trimmed = value.trim();
            // 84 is 'T', separating the date from the time
            int separatorIndex = trimmed.indexOf(84);
            // The 'T' must come after at least one character. A value that starts with 'T', or has
            // no 'T', leaves the calendar at now.
            if (separatorIndex > 0) {
                Long dateMillis = parseDateToMillis(trimmed.substring(0, separatorIndex));
                if (dateMillis != null) {
                    // dateMillis is UTC midnight: its day is set on the device-zone calendar.
                    Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    day.setTimeInMillis(dateMillis.longValue());
                    calendar.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
                }
                // The text after 'T' sets the hour and minute even when the date part failed to
                // parse.
                applyTimeToCalendar(trimmed.substring(separatorIndex + 1), calendar);
            }
        }
        MaterialDatePicker.Builder<Long> datePicker = MaterialDatePicker.Builder.datePicker();
        // The picker reads its selection as a UTC day, so the local wall-clock time is given as UTC.
        datePicker.setSelection(calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
        MaterialDatePicker<Long> picker = datePicker.build();
        // The same calendar object is handed on, so the callback builds on the date and time
        // prepared here.
        DatePickerCallback dateConsumer = new DatePickerCallback(this, calendar, responseRelay);
        picker.addOnPositiveButtonClickListener(dateConsumer);
        PickerCancelListener pickerCancelListener = new PickerCancelListener(responseRelay, 0);
        picker.addOnNegativeButtonClickListener(pickerCancelListener);
        picker.show(this.activity.getSupportFragmentManager(), "appnative-datetime-date");
    }

    /**
     * Shows a single-choice dialog built from the items' value and label. The current "value" is
     * checked if it is present. The click listener replies with the chosen value, and the cancel
     * listener replies when the dialog is dismissed.
     */
    public final void showSelectPicker(JSONObject arguments, ResponseRelay responseRelay) {
        String itemValue, label;
        JSONArray itemsArray = arguments.optJSONArray("items");
        if (itemsArray == null || itemsArray.length() == 0) {
            responseRelay.send(NativeResponse.error("INVALID_ARGUMENT", "At least one select item is required.", true));
            return;
        }
        CharSequence[] labels = new CharSequence[itemsArray.length()];
        String[] values = new String[itemsArray.length()];
        String selectedValue = arguments.optString("value", "");
        // -1 means no row is checked, which is the case when value is empty or matches no item.
        int selectedIndex = -1;
        for (int index = 0; index < itemsArray.length(); index++) {
            JSONObject item = itemsArray.optJSONObject(index);
            // A non-object entry gets an empty value and label, but it still occupies its row, so
            // indexes stay aligned with values.
            itemValue = item == null ? "" : item.optString("value", "");
            values[index] = itemValue;
            label = itemValue;
            if (item != null) {
                label = item.optString("label", itemValue);
            }
            labels[index] = label;
            // If several items share the selected value, the last one is checked, because later
            // matches overwrite selectedIndex.
            if (!selectedValue.isEmpty() && selectedValue.equals(values[index])) {
                selectedIndex = index;
            }
        }
        // A missing title gives null, and the dialog is then shown without one.
        new AlertDialog.Builder(this.activity)
                .setTitle(arguments.optString("title", null))
                .setSingleChoiceItems(labels, selectedIndex, new ChoiceClickListener(1, values, responseRelay))
                .setOnCancelListener(new CancelReplyListener(responseRelay, 2))
                .show();
    }

    /**
     * Shows a Material time picker preset from "value", or from the current time when value is
     * missing or malformed. The clock format follows "is24Hour", or the device setting when that
     * key is absent.
     */
    public final void pickTime(JSONObject arguments, ResponseRelay responseRelay) {
        Calendar calendar = Calendar.getInstance();
        applyTimeToCalendar(arguments.optString("value"), calendar);
        MainActivity fragmentManagerActivity = this.activity;
        int clockFormat = arguments.optBoolean("is24Hour",
                android.text.format.DateFormat.is24HourFormat(fragmentManagerActivity)) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H;
        MaterialTimePicker timePicker = new MaterialTimePicker.Builder()
                .setTimeFormat(clockFormat)
                .setHour(calendar.get(Calendar.HOUR_OF_DAY))
                .setMinute(calendar.get(Calendar.MINUTE))
                .build();
        // Putting these keys to 0 overwrites any values the builder wrote into the picker's
        // arguments.
        Bundle args = new Bundle();
        args.putInt("TIME_PICKER_TITLE_RES", 0);
        args.putInt("TIME_PICKER_POSITIVE_BUTTON_TEXT_RES", 0);
        args.putInt("TIME_PICKER_NEGATIVE_BUTTON_TEXT_RES", 0);
        args.putInt("TIME_PICKER_OVERRIDE_THEME_RES_ID", 0);
        timePicker.getArguments().putAll(args);
        // The confirm listener holds the picker so it can read the chosen hour and minute when
        // replying.
        ActionClickListener confirmListener = new ActionClickListener(timePicker, responseRelay, 1);
        timePicker.addOnPositiveButtonClickListener(confirmListener);
        PickerCancelListener cancelListener = new PickerCancelListener(responseRelay, 2);
        timePicker.addOnNegativeButtonClickListener(cancelListener);
        timePicker.show(fragmentManagerActivity.getSupportFragmentManager(), "appnative-time");
    }

    /**
     * Enters picture-in-picture with default parameters. It replies entered:true only on API 26 or
     * later, and only when the system accepts the request; otherwise it replies
     * CAPABILITY_UNAVAILABLE.
     */
    public final void enterPictureInPicture(ResponseRelay responseRelay) throws JSONException {
        PictureInPictureParams params;
        if (Build.VERSION.SDK_INT >= 26) {
            PictureInPictureParams.Builder pipBuilder = new PictureInPictureParams.Builder();
            params = pipBuilder.build();
            if (this.activity.enterPictureInPictureMode(params)) {
                JSONObject result = new JSONObject();
                result.put("entered", true);
                responseRelay.send(NativeResponse.success(result));
                return;
            }
        }
        responseRelay.send(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Picture-in-picture is not supported on this device.", true));
    }

    /**
     * Reads one encrypted value without any prompt. It is called directly by the JSON variant and
     * by the biometric read task. A key that was never stored is reported as JSON null rather than
     * an error.
     */
    public final void getSecureValue(String key, ResponseRelay responseRelay) {
        try {
            Object value = openSecurePrefs().getString(key, null);
            JSONObject response = new JSONObject();
            response.put("value", value == null ? JSONObject.NULL : value);
            responseRelay.send(NativeResponse.success(response));
        } catch (Exception ignored) {
            responseRelay.send(NativeResponse.error("NATIVE_ERROR", "Secure storage is not available.", true));
        }
    }

    // The action handler (BuiltInCapabilityModule) calls these actions by the names below.

    public final void setBackButton(JSONObject arguments, ResponseRelay responseRelay) throws JSONException {
        // setBackButton takes exactly the same arguments and reply as configureAppBar.
        configureAppBar(arguments, responseRelay);
    }

    public final void getOfflineStatus(ResponseRelay responseRelay) throws JSONException {
        // The offline status reply is the same as the network status reply.
        getNetworkStatus(responseRelay);
    }
}
