package app.main;

import org.json.JSONObject;

/** The billing bridge's reply helpers, as AppHostCallbacks names them; LicenseManager implements it. */
public interface BillingBridge {
    static JSONObject wrapResponse(String id, JSONObject result) {
        return LicenseManager.billingResultJson(id, result);
    }

    static JSONObject errorJson(String code, String message) {
        return LicenseManager.errorJson(code, message);
    }
}
