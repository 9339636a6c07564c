/*
 * Turns a dialog cancel into a reply on target. Kind 0 calls respondConfirmed with false; any
 * other kind sends USER_CANCELLED for a closed action sheet and needs target to be a
 * PluginResultHandler.
 */
package app.main;

import android.content.DialogInterface;

import app.bridge.NativeResponse;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
  public final int kind;
  public final JsonConsumer target;

  public DialogCancelListener(JsonConsumer target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    switch (kind) {
      case 0: UiHostHandler.respondConfirmed(target, false); break;
      default: ((PluginResultHandler) target).onResult(NativeResponse.error("USER_CANCELLED", "The action sheet was closed.", true)); break;
    }
  }
}
