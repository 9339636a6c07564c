/*
 * Parses one route rule JSON object into a lowercase scheme and host, a compiled path regex,
 * ordered parameter names, a match type, a destination and two flags, filling a default for each
 * absent key. The id and paramConstraints keys are read but not stored.
 */
package app.main;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A route rule read from a JSON object, with defaults for missing fields.
 */
public final class RouteRule {
    public final String scheme;
    public final String host;
    public final Pattern pathPattern;
    public final ArrayList paramNames;
    public final String matchType;
    public final String destinationType;
    public final String destinationPath;
    public final boolean preserveQuery;
    public final boolean authenticationRequired;
    public final String fallback;

    public RouteRule(JSONObject obj) {
        obj.optString("id", "");
        // Defaults are scheme https and an empty host; both are lowercased with Locale.ROOT so the
        // folding does not depend on the device locale.
        this.scheme = obj.optString("scheme", "https").toLowerCase(Locale.ROOT);
        this.host = obj.optString("host", "").toLowerCase(Locale.ROOT);
        // A missing pathRegex becomes ^/$, which matches only the root path; an invalid pattern
        // throws PatternSyntaxException out of the constructor.
        this.pathPattern = Pattern.compile(obj.optString("pathRegex", "^/$"));
        ArrayList arrayList = new ArrayList();
        JSONArray optJSONArray = obj.optJSONArray("paramNames");
        if (optJSONArray != null) {
            for (int i = 0; i < optJSONArray.length(); i++) {
                // Names keep the array's order; non-string entries are stored as their string
                // form.
                arrayList.add(optJSONArray.optString(i));
            }
        }
        this.paramNames = arrayList;
        obj.optJSONObject("paramConstraints");
        this.matchType = obj.optString("matchType", "exact");
        JSONObject optJSONObject = obj.optJSONObject("destination");
        // Without a destination object the rule targets webview path / and preserves the query;
        // with one, each missing field takes that same default.
        this.destinationType = optJSONObject != null ? optJSONObject.optString("type", "webview") : "webview";
        this.destinationPath = optJSONObject != null ? optJSONObject.optString("path", "/") : "/";
        this.preserveQuery = optJSONObject == null || optJSONObject.optBoolean("preserveQuery", true);
        this.authenticationRequired = obj.optBoolean("authenticationRequired", false);
        // fallback defaults to browser when absent.
        this.fallback = obj.optString("fallback", "browser");
    }
}
