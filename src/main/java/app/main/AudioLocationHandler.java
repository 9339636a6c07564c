/*
 * Serves native bridge requests for microphone recording and one-off device location, dispatching
 * by method name from handle. Recording keeps one MediaRecorder and its cache file in fields:
 * startRecording replaces any earlier session, and stopRecording finalizes the file, returns a
 * content URI with its size, and schedules its removal. Location first checks the app config and
 * permission, then either reuses a recent last-known fix or asks the chosen provider for a single
 * update on the main looper with a bounded timeout. Both paths defer to PermissionHandler when
 * access is missing, handing it a task that carries the original payload and responder.
 */
package app.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import app.bridge.NativeResponse;
import androidx.core.content.ContextCompat;

public final class AudioLocationHandler implements CapabilityModule {
    public final MainActivity activity;
    public final AppNativeConfig config;
    public final PermissionHandler permissions;
    public final NativeFileBridge files;
    /**
     * Main-looper handler that posts the delayed cleanup and timeout tasks; location updates are
     * delivered on the same looper.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when a recording starts and cleared by stopRecorder, which both the stop path and the
     * start-failure path call.
     */
    public MediaRecorder recorder;
    /**
     * Cache file of the current session; startRecording deletes a leftover one, and stopRecording
     * detaches it before handing it out.
     */
    public File recordingFile;

    public AudioLocationHandler(
        MainActivity activity,
        AppNativeConfig config,
        PermissionHandler permissions,
        NativeFileBridge files
    ) {
        this.activity = activity;
        this.config = config;
        this.permissions = permissions;
        this.files = files;
    }

    @Override
    public final boolean canHandle(String method) {
        // Prefix match, so any audio.* or location.* name is claimed here; names not listed in
        // handle get the CAPABILITY_UNAVAILABLE error from its default branch.
        return method.startsWith("audio.") || method.startsWith("location.");
    }

    @Override
    public final void handle(NativeRequest request, NativeResponder responder) {
        switch (request.method) {
            case "audio.startRecording":
                startRecording(request.payload, responder);
                break;
            case "audio.stopRecording":
                stopRecording(responder);
                break;
            case "location.getCurrentPosition":
                getCurrentPosition(request.payload, responder);
                break;
            default:
                responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }

    public final void startRecording(JSONObject payload, NativeResponder responder) {
        String status = permissions.checkStatus("microphone");
        // Without microphone permission the request goes to ensureGranted with a ResponseTask
        // holding the payload and responder, and nothing is recorded now.
        if (!"granted".equals(status)) {
            permissions.ensureGranted("microphone", new ResponseTask(this, payload, (PluginResultHandler) responder, 0), responder);
            return;
        }
        // Starting again ends any active recorder and deletes its unfinished file, so at most one
        // recording exists at a time.
        stopRecorder();
        if (recordingFile != null) {
            recordingFile.delete();
        }
        File nativeDirectory = new File(activity.getCacheDir(), "native");
        // mkdirs is tried only when the directory is missing; a false result there ends the
        // request with an error.
        if (!nativeDirectory.exists() && !nativeDirectory.mkdirs()) {
            responder.onResult(NativeResponse.error("NATIVE_ERROR", "Could not prepare a recording file.", true));
            return;
        }
        try {
            // The millisecond timestamp gives each recording a distinct name of the form
            // audio-<millis>.m4a.
            recordingFile = new File(nativeDirectory, "audio-" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and output
            // file, before prepare and start; a call out of order throws and lands in the catch.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            responder.onResult(NativeResponse.success(new JSONObject().put("recording", true)));
        } catch (Exception exception) {
            // Any failure releases the half-configured recorder and removes the file so the next
            // call starts clean.
            stopRecorder();
            if (recordingFile != null) {
                recordingFile.delete();
            }
            recordingFile = null;
            responder.onResult(NativeResponse.error("NATIVE_ERROR", "Could not start recording.", true));
        }
    }

    private void stopRecording(NativeResponder responder) {
        final MainActivity context = activity;
        // The field is cleared first so a later startRecording cannot delete the file returned to
        // the caller; the local copy is what gets finalized.
        final File file = recordingFile;
        recordingFile = null;
        if (recorder == null) {
            responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "No recording is in progress.", true));
            return;
        }
        boolean stopped = stopRecorder();
        // A failed stop, such as MediaRecorder throwing when too little data was captured, or a
        // missing file yields an error, and any partial file is deleted.
        if (!stopped || file == null || !file.exists()) {
            if (file != null) {
                file.delete();
            }
            responder.onResult(NativeResponse.error("NATIVE_ERROR", "The recording could not be finalized.", true));
            return;
        }
        try {
            // The authority must match a FileProvider declared for this package whose paths cover
            // the cache directory; otherwise getUriForFile throws and the catch deletes the file.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".update.fileprovider", file);
            responder.onResult(NativeResponse.success(files.fileInfoJson(
                uri,
                file.getName(),
                "audio/mp4",
                file.length()
            )));
            // Remove the shared recording after five minutes
            handler.postDelayed(new BackgroundTask(2, file), 300000L);
        } catch (Exception exception) {
            file.delete();
            responder.onResult(NativeResponse.error("NATIVE_ERROR", "The recording could not be opened.", true));
        }
    }

    /**
     * Returns true only if stop succeeded; release is attempted regardless and the field is
     * cleared either way, so a broken recorder is never reused.
     */
    public final boolean stopRecorder() {
        if (recorder == null) {
            return false;
        }
        boolean stopped = false;
        try {
            recorder.stop();
            stopped = true;
        } catch (Exception ignored) {
        }
        try {
            recorder.release();
        } catch (Exception ignored) {
        }
        recorder = null;
        return stopped;
    }

    public final void getCurrentPosition(JSONObject payload, NativeResponder responder) {
        // The config flag is checked before permission, so an app with location disabled gets
        // CAPABILITY_DISABLED without a permission prompt.
        if (!config.isCapabilityEnabled("location.foreground")) {
            responder.onResult(NativeResponse.error("CAPABILITY_DISABLED", "Location is not enabled for this app.", true));
            return;
        }
        String status = permissions.checkStatus("location");
        if (!"granted".equals(status)) {
            permissions.ensureGranted("location", new ResponseTask(this, payload, (PluginResultHandler) responder, 1), responder);
            return;
        }
        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Location services are not available.", true));
            return;
        }
        final String provider = getLocationProvider(activity, payload, locationManager);
        try {
            // A cached fix younger than 30 s is returned at once: a fix taken 12,000 ms ago is
            // reused, while one taken 45,000 ms ago triggers a fresh request.
            Location lastKnown = locationManager.getLastKnownLocation(provider);
            if (lastKnown != null && System.currentTimeMillis() - lastKnown.getTime() < 30000L) {
                responder.onResult(NativeResponse.success(locationToJson(lastKnown)));
                return;
            }
        } catch (SecurityException exception) {
            responder.onResult(NativeResponse.error("PERMISSION_DENIED", "Location permission was denied.", true));
            return;
        }
        // The listener and the timeout task receive the same one-element array, giving them a
        // shared mutable flag.
        final boolean[] done = new boolean[]{false};
        Looper looper = Looper.getMainLooper();
        OneShotLocationListener listener = new OneShotLocationListener(done, locationManager, responder);
        try {
            // The single update is delivered on the main looper, and the timeout task is posted
            // only after this call returns without throwing.
            locationManager.requestSingleUpdate(provider, listener, looper);
            // Timeout is clamped to between 2 and 30 seconds
            long timeout = Math.max(2000L, Math.min(payload.optLong("timeoutMs", 10000L), 30000L));
            // Tracing the clamp: timeoutMs 500 becomes 2000, 60000 becomes 30000, and a missing
            // value uses 10000.
            handler.postDelayed(new NativeRequestTask(done, locationManager, listener, responder, 3), timeout);
        } catch (SecurityException exception) {
            responder.onResult(NativeResponse.error("PERMISSION_DENIED", "Location permission was denied.", true));
        } catch (Exception exception) {
            responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Location services are not available.", true));
        }
    }

    // Uses GPS for precise requests when allowed and enabled; otherwise network if enabled, else GPS
    private static String getLocationProvider(Context context, JSONObject payload, LocationManager locationManager) {
        // Example: "precise" with fine permission and GPS on gives GPS; "precise" with GPS off but
        // network on gives network; with neither provider enabled, GPS is returned.
        boolean highAccuracy = "precise".equals(payload.optString("accuracy"))
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!highAccuracy && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return LocationManager.GPS_PROVIDER;
    }

    public static JSONObject locationToJson(Location location) {
        try {
            // The pattern writes whole seconds with a literal Z after the zone is set to UTC, so
            // milliseconds are dropped.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracyMeters", location.getAccuracy())
                .put("timestamp", format.format(new Date(location.getTime())));
        } catch (Exception ignored) {
            // A JSON failure yields an empty object rather than an exception, so the caller still
            // sends a success response, just without fields.
            return new JSONObject();
        }
    }
}
