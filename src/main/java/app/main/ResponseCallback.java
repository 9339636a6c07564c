package app.main;

import org.json.JSONObject;

/** Receives one bridge reply ({ok:true,data} or {ok:false,error}). */
public interface ResponseCallback {
    void respond(JSONObject response);
}
