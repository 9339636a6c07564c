/*
 * Turns results from the platform and from native bridges into JSON replies for the web layer,
 * choosing its behaviour by the kind number it is built with. As an activity-result callback, it
 * takes the pending request off the owning bridge (camera, media picker, permission or scanner).
 * It clears that request, builds a NativeResponse success or error, and hands it to the handler
 * stored in the request. As a response sink, respond forwards a finished JSON object to whatever
 * target matches its kind. As a task listener, it closes the ImageProxy it wraps.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import app.bridge.NativeResponse;

import androidx.webkit.JavaScriptReplyProxy;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.camera.core.ImageProxy;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class PluginResultHandler implements OnCompleteListener, ActivityResultCallback, ResponseCallback, JsonCallback, JsonConsumer, NativeResponder {
   /**
    * Selects both the onActivityResult branch and the respond route, and fixes the type that
    * target is cast to; a kind paired with the wrong target type fails with ClassCastException.
    */
   public final int kind;
   public final Object target;

   public PluginResultHandler(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public void onActivityResult(Object result) {
      // Kinds 1, 5 and 6 have their own branches; every other kind is handled as a scanner result.
      switch(this.kind) {
      case 1: {
         CameraNativeHandler handler = (CameraNativeHandler)this.target;
         ActivityResult activityResult = (ActivityResult)result;
         MainActivity activity = handler.activity;
         NativeStoreReview pending = handler.pendingRequest;
         // The request is cleared before any reply, so a repeated result for the same launch finds
         // null and is ignored.
         handler.pendingRequest = null;
         if (pending != null) {
            String action = (String)pending.guard;
            PluginResultHandler callback = (PluginResultHandler)pending.callback;
            // Story capture resets keepWebViewRunning on every outcome, including cancel and
            // error.
            if ("camera.captureStory".equals(action)) {
               activity.keepWebViewRunning = false;
            }

            Intent data = activityResult.getData();
            if (activityResult.getResultCode() != Activity.RESULT_OK) {
               callback.respond(NativeResponse.error("USER_CANCELLED", "The camera was closed by the user.", true));
            } else {
               try {
                  // A closed preview is reported as success with closed=true, ahead of any media
                  // or scan data.
                  if (data != null && data.getBooleanExtra("previewClosed", false)) {
                     callback.respond(NativeResponse.success((new JSONObject()).put("closed", true)));
                  } else if (!"camera.analyze".equals(action) && !"camera.scanQr".equals(action) && !"camera.scanBarcode".equals(action) || data == null) {
                     // A URI fixed before launch wins; otherwise an extra "uri" file path is
                     // exposed through this app's FileProvider authority, and the Intent data URI
                     // is the last fallback.
                     Uri mediaUri = (Uri)pending.context;
                     if (mediaUri == null && data != null) {
                        String path = data.getStringExtra("uri");
                        if (path == null) {
                           mediaUri = data.getData();
                        } else {
                           mediaUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".update.fileprovider", new File(path));
                        }
                     }

                     if (mediaUri == null) {
                        callback.respond(NativeResponse.error("USER_CANCELLED", "The camera returned no media.", true));
                     } else {
                        JSONObject info = handler.files.queryFileInfo(mediaUri);
                        if ("camera.captureStory".equals(action)) {
                           // Story captures add timing extras, which default to 0 when absent
                           // (also with no result Intent, when the URI was fixed before launch).
                           info.put("startDelayMs", data == null ? 0L : data.getLongExtra("startDelayMs", 0L));
                           info.put("durationMs", data == null ? 0L : data.getLongExtra("durationMs", 0L));
                        }

                        callback.respond(NativeResponse.success(info));
                     }
                  } else {
                     // Scan actions reply with the format and value extras, each null if absent.
                     callback.respond(NativeResponse.success((new JSONObject()).put("format", data.getStringExtra("format")).put("value", data.getStringExtra("value"))));
                  }
               } catch (Exception e) {
                  // Covers JSON errors and any failure while querying the file info.
                  callback.respond(NativeResponse.error("NATIVE_ERROR", "The captured media could not be opened.", true));
               }
            }
         }

         return;
      }
      case 5: {
         MediaPickerSession session = (MediaPickerSession)this.target;
         ActivityResult activityResult = (ActivityResult)result;
         NativeFileBridge files = session.files;
         FileRequest request = (FileRequest)session.pendingRequest;
         session.pendingRequest = null;
         // With no pending request the result is dropped and no reply is sent.
         if (request != null) {
            PluginResultHandler callback = (PluginResultHandler)request.callback;
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
               Intent data = activityResult.getData();
               if (data != null) {
                  try {
                     // For multiple selection, ClipData is read first, and the single data URI is
                     // used only when ClipData is absent; each URI gets a persisted permission
                     // before its info is queried.
                     if ("open.multiple".equals((String)request.mode)) {
                        JSONArray items = new JSONArray();
                        if (data.getClipData() != null) {
                           for(int i = 0; i < data.getClipData().getItemCount(); ++i) {
                              Uri itemUri = data.getClipData().getItemAt(i).getUri();
                              session.persistPermission(itemUri, data.getFlags());
                              items.put(files.queryFileInfo(itemUri));
                           }
                        } else if (data.getData() != null) {
                           session.persistPermission(data.getData(), data.getFlags());
                           items.put(files.queryFileInfo(data.getData()));
                        }

                        // An empty selection is reported as a cancel, not as an empty list.
                        if (items.length() == 0) {
                           callback.respond(NativeResponse.error("USER_CANCELLED", "No files were selected.", true));
                           return;
                        }

                        callback.respond(NativeResponse.success((new JSONObject()).put("items", items)));
                        return;
                     }

                     Uri selected = data.getData();
                     if (selected == null) {
                        // Caught below and reported as NATIVE_ERROR.
                        throw new IllegalStateException("The selected file is unavailable.");
                     }

                     if ("open.directory".equals((String)request.mode)) {
                        session.persistPermission(selected, data.getFlags());
                        // The picked tree URI is converted to the document URI of the tree root,
                        // so the info describes the chosen folder itself.
                        callback.respond(NativeResponse.success(files.queryFileInfo(DocumentsContract.buildDocumentUriUsingTree(selected, DocumentsContract.getTreeDocumentId(selected)))));
                        return;
                     }

                     if ("open".equals((String)request.mode)) {
                        session.persistPermission(selected, data.getFlags());
                        callback.respond(NativeResponse.success(files.queryFileInfo(selected)));
                        return;
                     }

                     // Any mode other than open, open.multiple and open.directory copies to the
                     // picked destination first.
                     session.copyToTarget(selected, request);
                     // A move removes the source once the copy is written.
                     if (request.moveSource) {
                        String sourceHandle = (String)request.sourceHandle;
                        if (sourceHandle != null) {
                           Uri sourceUri = files.resolveHandle(sourceHandle);
                           // delete returns the number of rows removed, so zero counts as failure
                           // even though the copy already exists.
                           if (sourceUri == null || ((MainActivity)session.host).getContentResolver().delete(sourceUri, null, null) < 1) {
                              callback.respond(NativeResponse.error("NATIVE_ERROR", "The copy succeeded but the source could not be deleted.", true));
                              return;
                           }

                           String handle = (String)request.sourceHandle;
                           // Removing the handle under the files lock stops later lookups from
                           // resolving the deleted source.
                           synchronized(files) {
                              if (handle != null) {
                                 ((LinkedHashMap)files.store).remove(handle);
                              }
                           }
                        }
                     }

                     // Replies with the info of the destination the user picked, not the source.
                     callback.respond(NativeResponse.success(files.queryFileInfo(selected)));
                     return;
                  } catch (Exception e) {
                     callback.respond(NativeResponse.error("NATIVE_ERROR", "The file operation could not be completed.", true));
                     return;
                  }
               }
            }

            // Reached for any non-OK result code and for an OK result with no Intent.
            callback.respond(NativeResponse.error("USER_CANCELLED", "The user cancelled the action.", true));
         }

         return;
      }
      case 6: {
         PermissionBridge permissions = (PermissionBridge)this.target;
         Map grantResults = (Map)result;
         Context context = permissions.activity;
         NativeFileBridge pending = permissions.pendingRequest;
         permissions.pendingRequest = null;
         if (pending != null) {
            // The pending request keeps the reply callback in store and the permission name in
            // target.
            ResponseCallback callback = (ResponseCallback)pending.store;
            String permission = (String)pending.target;
            // When neither location permission is held, the stored "previously granted" flag is
            // reset before the status is read.
            if ("location".equals(permission) && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
               context.getSharedPreferences("appnative", 0).edit().putBoolean("location_previously_granted", false).apply();
            }

            String status = permissions.checkStatus(permission);
            // Listeners hear the new status before the waiting caller gets its reply.
            permissions.emitChange(permission, status);

            try {
               if ("granted".equals(status)) {
                  callback.respond(NativeResponse.success((new JSONObject()).put("status", status)));
               } else {
                  // Maps blocked to PERMISSION_BLOCKED, notRequested to PERMISSION_NOT_REQUESTED,
                  // and any other non-granted status to PERMISSION_DENIED.
                  callback.respond(NativeResponse.error("blocked".equals(status) ? "PERMISSION_BLOCKED" : "notRequested".equals(status) ? "PERMISSION_NOT_REQUESTED" : "PERMISSION_DENIED", "Permission was not granted.", true));
               }
            } catch (Exception e) {
               // The response is dropped if it cannot be built.
            }
         }

         return;
      }
      default: {
         ScannerBridge scanner = (ScannerBridge)this.target;
         ActivityResult activityResult = (ActivityResult)result;
         PluginResultHandler callback = scanner.pendingCallback;
         scanner.pendingCallback = null;
         Intent data = activityResult.getData();
         if (callback != null) {
            // Success needs both RESULT_OK and an Intent; anything else is reported as a user
            // cancel.
            if (activityResult.getResultCode() == Activity.RESULT_OK && data != null) {
               try {
                  callback.respond(NativeResponse.success((new JSONObject()).put("format", data.getStringExtra("format")).put("value", data.getStringExtra("value"))));
               } catch (Exception e) {
                  callback.respond(NativeResponse.error("NATIVE_ERROR", "Scanner result was invalid.", true));
               }
            } else {
               callback.respond(NativeResponse.error("USER_CANCELLED", "The scanner was closed by the user.", true));
            }
         }

         return;
      }
      }
   }

   /**
    * The task outcome is not inspected, so the image is closed on success, failure or cancellation
    * alike.
    */
   @Override
   public void onComplete(Task event) {
      // A close event releases the wrapped ImageProxy.
      ImageProxy resource = (ImageProxy)this.target;
      resource.close();
   }

   /**
    * Lets a handler act as a JsonCallback by routing straight into respond.
    */
   @Override
   public void onResult(JSONObject response) {
      respond(response);
   }

   @Override
   public void respond(JSONObject response) {
      // Kind 2 forwards to a JsonCallback, kind 8 to sendJson and kind 3 to PendingCallback.complete.
      // Any other kind goes to ResponseRelay.send.
      switch(this.kind) {
      case 2:
         JsonCallback jsonCallback = (JsonCallback)this.target;
         jsonCallback.onResult(response);
         return;
      case 8:
         // Billing bridge replies go to the web-message reply proxy as a JSON string.
         sendJson(response);
         return;
      case 3:
         PendingCallback pendingCallback = (PendingCallback)this.target;
         pendingCallback.complete(response);
         return;
      default:
         ResponseRelay responder = (ResponseRelay)this.target;
         responder.send(response);
      }
   }

   /**
    * Serialises the response with toString and posts it as a string message; target must be a
    * JavaScriptReplyProxy.
    */
   public void sendJson(JSONObject response) {
      JavaScriptReplyProxy callbackTarget = (JavaScriptReplyProxy)this.target;
      callbackTarget.postMessage(response.toString());
   }
}
