package app.main;

import android.content.DialogInterface;

// Dialog button listener. Mode 0 resolves the pending call as confirmed,
// any other mode as not confirmed.
public final class ButtonClickListener implements DialogInterface.OnClickListener {

  public final int mode;
  public final JsonConsumer owner;

  public ButtonClickListener(JsonConsumer owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (mode) {
      case 0:
        UiHostHandler.respondConfirmed(owner, true);
        break;
      default:
        UiHostHandler.respondConfirmed(owner, false);
    }
  }
}
