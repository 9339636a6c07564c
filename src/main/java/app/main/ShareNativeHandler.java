/*
 * Serves "share." and "clipboard." RPC methods by building Android send intents or using the
 * system clipboard, and answers each request through its callback. It also takes incoming send
 * intents in onIncomingIntent and turns each one into a JSON description. That description is
 * emitted as a "shareReceived" event and kept in pendingShare, so a later "share.getInitial" call
 * can fetch it once. The share methods report success as soon as the chooser starts, not when the
 * user picks a target.
 */
package app.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.NativeResponse;

public final class ShareNativeHandler implements NativeCapabilityHandler {
  public final MainActivity activity;
  public final NativeFileBridge files;
  public final WebRequestForwarder events;
  /**
   * The latest incoming share not yet read. A newer incoming intent replaces it, and
   * share.getInitial clears it.
   */
  public JSONObject pendingShare;

  public ShareNativeHandler(MainActivity activity, NativeFileBridge files, WebRequestForwarder events) {
    this.activity = activity;
    this.files = files;
    this.events = events;
  }

  @Override
  public boolean canHandle(String method) {
    return method.startsWith("share.") || method.startsWith("clipboard.");
  }

  @Override
  public void handle(RpcRequest request, PluginResultHandler callback) throws JSONException {
    String method = request.method;
    JSONObject payload = request.payload;
    switch (method) {
      case "share.open":
        {
          String text = payload.optString("text");
          String link = payload.optString("url");
          if (text == null) text = "";
          else text = text.trim();
          if (link == null) link = "";
          else link = link.trim();
          String content = text.isEmpty() ? link : (link.isEmpty() ? text : (text + "\n" + link));
          if (content.isEmpty()) {
            callback.onResult(NativeResponse.error("INVALID_ARGUMENT", "Share text or url is required.", true));
            return;
          }
          Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content);
          if (payload.has("title")) {
            send.putExtra(Intent.EXTRA_SUBJECT, payload.optString("title"));
          }
          // Without a title the chooser gets a null title, which leaves the system's default
          // heading.
          send = Intent.createChooser(send, payload.optString("title", null));
          activity.startActivity(send);
          callback.onResult(NativeResponse.success(new JSONObject().put("shared", true)));
          return;
        }
      case "share.getInitial":
        {
          // Reading and clearing together hands each received share out once. A second call gets
          // available false and share null.
          JSONObject share = pendingShare;
          pendingShare = null;
          callback.onResult(
              NativeResponse.success(
                  new JSONObject()
                      .put("available", share != null)
                      .put("share", share == null ? JSONObject.NULL : share)));
          return;
        }
      case "share.multiple":
        {
          JSONArray handles = payload.optJSONArray("handles");
          // Accepts 2 to 32 handles; a single file goes through share.file instead.
          if (handles == null || handles.length() < 2 || handles.length() > 32) {
            callback.onResult(NativeResponse.error("INVALID_ARGUMENT", "Share.multiple requires between 2 and 32 native file handles.", true));
            return;
          }
          ArrayList<Uri> uris = new ArrayList<>();
          // Every handle must resolve. One stale handle aborts the whole share before any intent
          // is started.
          for (int index = 0; index < handles.length(); index++) {
            Uri uri = files.resolveHandle(handles.optString(index));
            if (uri == null) {
              callback.onResult(NativeResponse.error("FILE_NOT_FOUND", "A shared file handle is no longer available.", true));
              return;
            }
            uris.add(uri);
          }
          Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
              .setType(payload.optString("mimeType", "*/*"))
              .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Intent chooser = Intent.createChooser(send, payload.optString("title", null));
          activity.startActivity(chooser);
          callback.onResult(NativeResponse.success(new JSONObject().put("shared", true)));
          return;
        }
      case "share.file":
        Uri uri = files.resolveHandle(payload.optString("handle"));
        if (uri == null) {
          callback.onResult(NativeResponse.error("INVALID_ARGUMENT", "A native file handle is required.", true));
          return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        // The MIME type comes from the content resolver for this URI and falls back to
        // application/octet-stream when it is unknown or blank.
        String mimeType = activity.getContentResolver().getType(uri);
        share.setType(mimeType == null || mimeType.trim().isEmpty() ? "application/octet-stream" : mimeType);
        share.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, payload.optString("title", null));
        activity.startActivity(chooser);
        callback.onResult(NativeResponse.success(new JSONObject().put("shared", true)));
        return;
      case "clipboard.clear":
        ClipboardManager clearClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clearClipboard == null) {
          callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Clipboard is not available.", true));
          return;
        }
        // Clearing writes an empty plain-text clip under the same "appnative" label.
        clearClipboard.setPrimaryClip(ClipData.newPlainText("appnative", ""));
        callback.onResult(NativeResponse.success(new JSONObject().put("cleared", true)));
        return;
      case "clipboard.write":
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
          callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Clipboard is not available.", true));
          return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("appnative", payload.optString("text", "")));
        callback.onResult(NativeResponse.success(new JSONObject().put("written", true)));
        return;
      case "clipboard.read":
        ClipboardManager reader = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence copied = "";
        // Only the first clip item is read, coerced to text so that URI or intent clips still
        // yield a string. A missing clipboard or an empty clip gives "".
        if (reader != null && reader.hasPrimaryClip() && reader.getPrimaryClip() != null && reader.getPrimaryClip().getItemCount() > 0) {
          copied = reader.getPrimaryClip().getItemAt(0).coerceToText(activity);
        }
        callback.onResult(NativeResponse.success(new JSONObject().put("text", copied == null ? "" : copied.toString())));
        return;
    }
    callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
  }

  public void onIncomingIntent(Intent intent) {
    // Any intent other than ACTION_SEND or ACTION_SEND_MULTIPLE is ignored, including a null
    // intent.
    String action = intent == null ? null : intent.getAction();
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      return;
    }
    try {
      JSONObject share = new JSONObject()
          .put("type", intent.getType() == null ? "text/plain" : intent.getType());
      if (intent.hasExtra(Intent.EXTRA_TEXT)) {
        share.put("text", intent.getStringExtra(Intent.EXTRA_TEXT));
      }
      if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
        share.put("subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
      }
      JSONArray items = new JSONArray();
      // SEND_MULTIPLE reads a URI list and SEND reads a single URI. Each URI is described by
      // files.queryFileInfo, and null entries are skipped.
      if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
        ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (streams != null) {
          for (Uri uri : streams) {
            if (uri != null) items.put(files.queryFileInfo(uri));
          }
        }
      } else {
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) items.put(files.queryFileInfo(stream));
      }
      share.put("items", items);
      // Stored before emitting, so the share can still be fetched through share.getInitial after
      // the event. Any exception while building it drops this share and leaves the previous
      // pendingShare in place.
      pendingShare = share;
      events.controller.emit("shareReceived", share);
    } catch (Exception ignored) {
    }
  }

}
