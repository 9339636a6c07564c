/*
 * Answers picker methods by building an intent, storing the waiting request, and launching a
 * launcher that was registered when the session was built. handle rejects a second request while
 * either waiting field is set. The files kind records a FileRequest in pendingRequest, and the
 * media kind records a CredentialCallback in pending. persistPermission and copyToTarget are
 * helpers for finishing a document pick.
 */
package app.main;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge.NativeResponse;

/**
 * Kind 0 serves "files." through the system document picker (results in PluginResultHandler
 * kind 5), kind 1 serves "media." through the content picker (results in ResultCallback). One
 * request may wait at a time; picked files are answered as file handles of the NativeFileBridge.
 */
public final class MediaPickerSession implements NativeCapabilityHandler {
    public final int kind;
    public final Object host;
    public final NativeFileBridge files;
    public final MediaReader mediaReader = new MediaReader();
    /**
     * Set for files.* picks; together with pending it decides whether a picker is already open.
     */
    public Object pendingRequest;
    /**
     * Set for media.pick.
     */
    public Object pending;
    private ActivityResultLauncher<Intent> documentLauncher;
    private ActivityResultLauncher<String> singleLauncher;
    private ActivityResultLauncher<String> multipleLauncher;

    /** Describes a picked media item as a file handle. */
    public final class MediaReader {
        public JSONObject describe(Uri uri) {
            return files.queryFileInfo(uri);
        }
    }

    public MediaPickerSession(MainActivity activity, NativeFileBridge files, int kind) {
        this.kind = kind;
        this.host = activity;
        this.files = files;
        // AndroidX requires launchers to be registered before the activity is started, so the
        // session must be built during activity setup; each kind registers only its own launchers.
        if (kind == 0) {
            documentLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PluginResultHandler(5, this));
        } else {
            singleLauncher = activity.registerForActivityResult(new ActivityResultContracts.GetContent(), new ResultCallback(this, 0));
            multipleLauncher = activity.registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), new ResultCallback(this, 1));
        }
    }

    @Override
    public boolean canHandle(String method) {
        // Keeps each kind to the prefix whose launchers it registered.
        return kind == 0 ? method.startsWith("files.") : method.startsWith("media.");
    }

    @Override
    public void handle(RpcRequest request, PluginResultHandler callback) {
        // Either waiting field blocks the call, so a files and a media pick cannot overlap within
        // one session; the error is retryable.
        if (pendingRequest != null || pending != null) {
            callback.onResult(NativeResponse.error("OPERATION_IN_PROGRESS", "Another picker is already open.", true));
            return;
        }
        JSONObject payload = request.payload;
        if (kind != 0) {
            if (!"media.pick".equals(request.method)) {
                callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
                return;
            }
            String type = payload.optString("type", "all");
            String mimeType = "image".equals(type) ? "image/*" : "video".equals(type) ? "video/*" : "*/*";
            pending = new CredentialCallback(callback, 0);
            if (payload.optBoolean("multiple", false)) {
                multipleLauncher.launch(mimeType);
            } else {
                singleLauncher.launch(mimeType);
            }
            return;
        }
        Intent intent;
        String mode;
        switch (request.method) {
            case "files.open": {
                boolean multiple = payload.optBoolean("multiple", false);
                mode = multiple ? "open.multiple" : "open";
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                JSONArray types = payload.optJSONArray("mimeTypes");
                if (types != null && types.length() > 0) {
                    String[] mimeTypes = new String[types.length()];
                    for (int i = 0; i < mimeTypes.length; i++) mimeTypes[i] = types.optString(i, "*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                break;
            }
            case "files.openDirectory":
                mode = "open.directory";
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                break;
            case "files.copy":
            case "files.move": {
                // The handle is resolved before anything is launched, so a stale handle fails at
                // once with a non-retryable INVALID_ARGUMENT.
                String handle = payload.optString("handle", "");
                Uri source = files.resolveHandle(handle);
                if (source == null) {
                    callback.onResult(NativeResponse.error("INVALID_ARGUMENT", "A valid file handle is required.", false));
                    return;
                }
                mode = "files.move".equals(request.method) ? "move" : "copy";
                // The new document takes the source's type, falling back to
                // application/octet-stream, and is named from "name", defaulting to "file".
                String mimeType = ((MainActivity) host).getContentResolver().getType(source);
                intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mimeType == null ? "application/octet-stream" : mimeType)
                        .putExtra(Intent.EXTRA_TITLE, payload.optString("name", "file"));
                // This branch returns early because its FileRequest carries the handle and the
                // move flag; the other methods share the line below.
                pendingRequest = new FileRequest(callback, mode, "move".equals(mode), handle);
                documentLauncher.launch(intent);
                return;
            }
            default:
                callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
                return;
        }
        // Open requests keep no source: moveSource is false and the handle is null.
        pendingRequest = new FileRequest(callback, mode, false, null);
        documentLauncher.launch(intent);
    }

    /** Keeps access to a picked document after restart, where the provider allows it. */
    public void persistPermission(Uri uri, int flags) {
        // Only the read and write grant bits are passed on, and a provider that refuses a
        // persistable grant throws, which is ignored here.
        try {
            ((MainActivity) host).getContentResolver().takePersistableUriPermission(uri,
                    flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception ignored) {
        }
    }

    /** Writes the request's source file into the document the user chose. */
    public void copyToTarget(Uri target, FileRequest request) throws IOException {
        // The handle is resolved again, since it may have stopped resolving while the picker was
        // open.
        Uri source = files.resolveHandle((String) request.sourceHandle);
        if (source == null) throw new IOException("The source file is no longer available.");
        try (InputStream input = ((MainActivity) host).getContentResolver().openInputStream(source);
             OutputStream output = ((MainActivity) host).getContentResolver().openOutputStream(target)) {
            // ContentResolver may return null streams; both opened streams are closed by the try
            // block.
            if (input == null || output == null) throw new IOException("The file could not be opened.");
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1; the source is left in place even for a
            // move.
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
    }
}
