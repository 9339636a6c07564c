/*
 * Immutable result of a contact read: the JSON payload, the last contact id, and whether a reply
 * is required.
 */
package app.main;

import org.json.JSONObject;

public final class ContactReadResult {
  public final JSONObject payload;
  public final long lastContactId;
  public final boolean replyRequired;

  public ContactReadResult(JSONObject payload, long lastContactId, boolean replyRequired) {
    this.payload = payload;
    this.lastContactId = lastContactId;
    this.replyRequired = replyRequired;
  }
}
