package app.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import app.bridge.NativeResponse;

public final class NativeFileBridge implements CredentialManagerCallback, ImageCapture.OnImageSavedCallback {
    /**
     * Holds the result handler, the activity or the output file, depending on the constructor.
     * Each method casts it to the type it expects.
     */
    public Object target;
    /**
     * Holds the fallback Runnable, the handle map or the camera activity, depending on the
     * constructor.
     */
    public final Object store;

    /**
     * Credential constructor: callback receives the sign-in result. If prefs is null, a missing
     * credential is reported as NOT_AVAILABLE.
     */
    public NativeFileBridge(Object callback, Object prefs) {
        this.target = callback;
        this.store = prefs;
    }

    @Override
    public void onError(Object failure) {
        // When the failure is a NoCredentialException and store holds a Runnable, that Runnable runs and no error
        // is reported.
        GetCredentialException signInFailure = (GetCredentialException) failure;
        if (signInFailure instanceof NoCredentialException) {
            Runnable webFallback = (Runnable) this.store;
            if (webFallback != null) {
                webFallback.run();
                return;
            }
        }
        // A cancellation maps to USER_CANCELLED, a missing credential with no fallback maps to
        // NOT_AVAILABLE, and anything else maps to NATIVE_ERROR. Each code has its own message.
        String code = signInFailure instanceof GetCredentialCancellationException
                ? "USER_CANCELLED" : signInFailure instanceof NoCredentialException ? "NOT_AVAILABLE" : "NATIVE_ERROR";
        String message = signInFailure instanceof GetCredentialCancellationException ? "Google sign-in was cancelled."
                : signInFailure instanceof NoCredentialException ? "No Google account is available on this device."
                : "Google sign-in could not be completed.";
        ((PluginResultHandler) this.target).onResult(NativeResponse.error(code, message, true));
    }

    public synchronized JSONObject fileInfoJson(Uri uri, String name, String mimeType, long size) {
        // Only the document-provider directory MIME type marks a directory. Every other type,
        // including null, is a file.
        String kind = "vnd.android.document/directory".equals(mimeType) ? "directory" : "file";
        return buildFileJson(uri, name, mimeType, size, kind);
    }

    /**
     * These methods are synchronized on this instance, so the size check, eviction and insertion
     * on the shared map do not interleave across threads.
     */
    public synchronized JSONObject buildFileJson(Uri uri, String name, String mimeType, long size, String kind) {
        // Each call mints a new handle, so describing the same URI twice gives two handles that
        // both resolve to it.
        String handle = "native-file://" + UUID.randomUUID();
        // At 512 entries the oldest inserted handle is removed before the new one is added. The
        // map therefore never exceeds 512 entries, and evicted handles resolve to null.
        if (((LinkedHashMap) store).size() >= 512) {
            ((LinkedHashMap) store).remove(((LinkedHashMap) store).keySet().iterator().next());
        }
        ((LinkedHashMap) store).put(handle, uri);
        try {
            // A null name becomes "file", a blank MIME type becomes application/octet-stream and a
            // negative size becomes 0. The handle stays stored even if building the JSON fails.
            return new JSONObject().put("name", name == null ? "file" : name)
                    .put("mimeType", mimeType == null || mimeType.trim().isEmpty()
                            ? "application/octet-stream" : mimeType)
                    .put("size", Math.max(0L, size))
                    .put("kind", "directory".equals(kind) ? "directory" : "file")
                    .put("handle", handle);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * The defaults, name "file" and size 0, remain when the provider returns no row, lacks a
     * column or the query throws. The MIME type is looked up separately.
     */
    public synchronized JSONObject queryFileInfo(Uri uri) {
        String name = "file";
        String mimeType = ((MainActivity) target).getContentResolver().getType(uri);
        if (mimeType == null || mimeType.trim().isEmpty()) {
            mimeType = "application/octet-stream";
        }
        long size = 0L;
        // try-with-resources closes the cursor on every path. A null cursor is tolerated and
        // leaves the defaults.
        try (Cursor cursor = ((MainActivity) target).getContentResolver()
                .query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) {
                    // A null display name here still becomes "file" in the returned JSON.
                    name = cursor.getString(nameIndex);
                }
                if (sizeIndex >= 0) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception ignored) {
        }
        return fileInfoJson(uri, name, mimeType, size);
    }

    /**
     * A null or empty handle gives null without touching the map. Unknown and evicted handles also
     * give null.
     */
    public synchronized Uri resolveHandle(String handle) {
        return handle == null || handle.isEmpty() ? null : (Uri) ((LinkedHashMap) store).get(handle);
    }

    @Override
    public void onResult(Object response) {
        GetCredentialResponse result = (GetCredentialResponse) response;
        PluginResultHandler callback = (PluginResultHandler) target;
        Credential credential = result.getCredential();
        // Only a CustomCredential carrying the Google ID token credential type is read. Anything else is
        // reported as an error.
        if (!(credential instanceof CustomCredential)
                || !"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
            callback.onResult(NativeResponse.error("NATIVE_ERROR",
                    "The credential provider returned an unexpected response.", true));
            return;
        }
        try {
            GoogleIdTokenCredential identity = GoogleIdTokenCredential.createFrom((Bundle) credential.getData());
            // Optional profile fields start as JSON null and are replaced only when present, so
            // their keys always appear. requiresServerVerification is always true.
            org.json.JSONObject payload = new org.json.JSONObject()
                    .put("idToken", identity.getIdToken())
                    .put("email", identity.getId())
                    .put("displayName", org.json.JSONObject.NULL)
                    .put("givenName", org.json.JSONObject.NULL)
                    .put("familyName", org.json.JSONObject.NULL)
                    .put("profilePictureUri", org.json.JSONObject.NULL)
                    .put("requiresServerVerification", true);
            if (identity.getDisplayName() != null) payload.put("displayName", identity.getDisplayName());
            if (identity.getGivenName() != null) payload.put("givenName", identity.getGivenName());
            if (identity.getFamilyName() != null) payload.put("familyName", identity.getFamilyName());
            // The picture URI is sent in its string form.
            if (identity.getProfilePictureUri() != null) payload.put("profilePictureUri", identity.getProfilePictureUri().toString());
            callback.onResult(NativeResponse.success(payload));
        } catch (Exception ignored) {
            callback.onResult(NativeResponse.error("NATIVE_ERROR",
                    "The Google identity response could not be read.", true));
        }
    }

    /**
     * File-handle constructor: creates a fresh insertion-ordered map for handles, and keeps the
     * activity whose content resolver queryFileInfo uses.
     */
    public NativeFileBridge(MainActivity activity) {
        this.store = new LinkedHashMap<>();
        this.target = activity;
    }

    /**
     * Camera constructor: keeps the activity to finish and the file the capture is written to.
     */
    public NativeFileBridge(AppNativeCameraActivity activity, File file) {
        this.store = activity;
        this.target = file;
    }

    /**
     * Photo saved by the in-app camera (built with the camera constructor): the screen returns
     * RESULT_OK with the file path under "uri".
     */
    @Override
    public void onImageSaved(ImageCapture.OutputFileResults results) {
        AppNativeCameraActivity activity = (AppNativeCameraActivity) this.store;
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("uri", ((File) this.target).getAbsolutePath()));
        activity.finish();
    }

    @Override
    public void onError(ImageCaptureException error) {
        AppNativeCameraActivity activity = (AppNativeCameraActivity) this.store;
        // The error details are not passed on. The activity closes with RESULT_DEFAULT and no uri
        // extra.
        activity.setResult(AppNativeCameraActivity.RESULT_DEFAULT);
        activity.finish();
    }

    public NativeFileBridge() {
        this.target = "1=1";
        this.store = new ArrayList<>();
    }
}
