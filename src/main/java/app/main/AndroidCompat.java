package app.main;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/** The kiosk (lock task) checks of KioskPolicies, under the name the enterprise bridge uses. */
public final class AndroidCompat {
    private AndroidCompat() {}

    public static JSONObject buildKioskStatus(Activity activity, JSONObject policy, boolean isDebug) throws JSONException {
        return KioskPolicies.buildKioskStatus(activity, policy, isDebug);
    }

    public static JSONObject enterKioskMode(Activity activity, JSONObject policy, boolean isDebug) throws JSONException {
        return KioskPolicies.enterKioskMode(activity, policy, isDebug);
    }
}
