package app.main;

import org.json.JSONObject;

public final class ContactReadResult {
  public final JSONObject payload;
  public final long dispatchTime;
  public final boolean replyRequired;

  /**
   * The payload reference is stored as given, so later changes to that object show through.
   */
  public ContactReadResult(JSONObject payload, long dispatchTime, boolean replyRequired) {
    this.payload = payload;
    this.dispatchTime = dispatchTime;
    this.replyRequired = replyRequired;
  }
}
