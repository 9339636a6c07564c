/*
 * Single-method callback that receives one JSON response object.
 */
package app.main;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(JSONObject response);
}
