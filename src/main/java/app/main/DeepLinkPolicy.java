/*
 * Decides how an incoming URI is handled and returns a DeepLinkMatch built from a JSON config of
 * host sets, scheme sets and route rules. The constructor trims and lowercases the set entries and
 * keeps only enabled routes, in order. resolve first blocks a null URI and fixed dangerous
 * schemes. It then applies the host allow-list and https-only checks to web URIs, or the scheme
 * allow-list to others. When routing is enabled it takes the first route whose scheme, host and
 * path pattern all match, fills the route's parameters and builds the target URL.
 */
package app.main;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeepLinkPolicy {
    /**
     * These are checked before any allow-list, so listing one in allowedSchemes still leaves it
     * blocked.
     */
    public static final String[] blockedSchemes = {"javascript", "data", "file", "content", "intent"};
    public final boolean enabled;
    public final long duplicateWindowMs;
    public final HashSet<String> allowedHosts = new HashSet<String>();
    public final HashSet<String> httpsOnlyHosts = new HashSet<String>();
    public final HashSet<String> allowedSchemes = new HashSet<String>();
    public final ArrayList<RouteRule> routes = new ArrayList();
    public String defaultPath = "";
    public long lastOpenedAt;
    public String lastUrl;
    public DeepLinkPolicy(JSONObject config) {
        enabled = config.optBoolean("enabled", false);
        duplicateWindowMs = config.optLong("duplicateWindowMs", 2000L);
        readStringSet(config.optJSONArray("allowedHosts"), allowedHosts);
        readStringSet(config.optJSONArray("httpsOnlyHosts"), httpsOnlyHosts);
        readStringSet(config.optJSONArray("allowedSchemes"), allowedSchemes);
        // allowedSchemes is consulted only for non-http(s) schemes, so this default admits no
        // custom scheme.
        if (allowedSchemes.isEmpty()) {
            allowedSchemes.add("https");
        }
        JSONArray array = config.optJSONArray("routes");
        if (array != null) {
            for (int i = 0; i < array.length(); i += 1) {
                JSONObject item = array.optJSONObject(i);
                // A route with no "enabled" key counts as enabled. List order is kept, and resolve
                // uses the first match.
                if (item != null && item.optBoolean("enabled", true)) {
                    routes.add(new RouteRule(item));
                }
            }
        }
    }
    /**
     * Blank entries are skipped. A null array leaves the set as it was.
     */
    public static void readStringSet(JSONArray array, HashSet<String> output) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i += 1) {
            String value = array.optString(i, "").trim().toLowerCase(Locale.ROOT);
            if (!value.isEmpty()) {
                output.add(value);
            }
        }
    }

    public final DeepLinkMatch resolve(Uri data, String triggerName) {
        if (data == null) {
            return blockedDecision();
        }
        String original = data.toString();
        String scheme = data.getScheme() == null ? "" : data.getScheme().toLowerCase(Locale.ROOT);
        for (String blocked : blockedSchemes) {
            if (blocked.equals(scheme)) {
                return blockedDecision();
            }
        }
        // A click inside the WebView on a web URI is never routed. An allowed host stays in the
        // WebView, and a disallowed host gets the "browser" fallback instead of being blocked.
        boolean isWebViewTrigger = "WebViewClick".equals(triggerName);
        boolean isWebScheme = "http".equals(scheme) || "https".equals(scheme);
        String host = data.getHost() == null ? "" : data.getHost().toLowerCase(Locale.ROOT);
        if (isWebScheme) {
            if (!isAllowedHost(host)) {
                if (isWebViewTrigger) {
                    return new DeepLinkMatch(false, false, "policy", original, false, "browser", false, false);
                }
                return blockedDecision();
            }
            // An https-only host reached over http is blocked even when its host is allowed.
            if ("http".equals(scheme) && httpsOnlyHosts.contains(host)) {
                return blockedDecision();
            }
            if (isWebViewTrigger) {
                return new DeepLinkMatch(true, false, "webview", original, false, "webview", true, false);
            }
        } else if (!allowedSchemes.contains(scheme)) {
            return blockedDecision();
        }
        if (enabled && !routes.isEmpty()) {
            String path = data.getPath();
            // The path is normalised before matching: null or "" becomes "/", and one trailing
            // slash is dropped except on the root, so "/shop/" becomes "/shop".
            path = path == null || path.isEmpty() ? "/" : path;
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            for (RouteRule rule : routes) {
                if (!rule.scheme.equals(scheme)) {
                    continue;
                }
                if (isWebScheme) {
                    // For web URIs, a rule host needs an exact match, with no subdomain matching
                    // as isAllowedHost allows.
                    if (!rule.host.isEmpty() && !host.equals(rule.host)) {
                        continue;
                    }
                } else if (!rule.host.isEmpty() && !"open".equals(rule.host) && !host.isEmpty() && !host.equals(rule.host)) {
                    continue;
                }
                // matches() needs the whole path to fit the pattern, not just a prefix.
                Matcher matcher = rule.pathPattern.matcher(path);
                if (!matcher.matches()) {
                    continue;
                }
                String destination = rule.destinationPath == null
                        ? "/"
                        : rule.destinationPath;
                // Parameter name i takes capture group i+1, and missing or unmatched groups become
                // "". For example, names ["id"], path "/item/42" captured as "42" and destination
                // "/product/{id}" give "/product/42".
                for (int index = 0; index < rule.paramNames.size(); index += 1) {
                    String name = (String) rule.paramNames.get(index);
                    String value = matcher.groupCount() > index
                            ? matcher.group(index + 1)
                            : "";
                    destination = destination.replace("{" + name + "}", value == null ? "" : value);
                }
                String nativeUrl = "";
                // A catch-all WebView rule aimed at "/" passes the original URI through, and drops
                // the query unless preserveQuery is set.
                if (isWebScheme
                        && "catchall".equals(rule.matchType)
                        && "webview".equals(rule.destinationType)
                        && "/".equals(rule.destinationPath)) {
                    nativeUrl = rule.preserveQuery
                            ? original
                            : data.buildUpon().encodedQuery(null).build().toString();
                } else if (!"home".equals(rule.destinationType)
                        && !"ignore".equals(rule.destinationType)
                        && !"notFound".equals(rule.destinationType)) {
                    // Other targets are rebuilt with the URI's scheme if it is http(s), else
                    // https, using its host and the filled path. The home, ignore and notFound
                    // types leave nativeUrl empty.
                    String nativeScheme = "http".equals(data.getScheme()) || "https".equals(data.getScheme())
                            ? data.getScheme()
                            : "https";
                    String nativePath = destination == null || destination.isEmpty() ? "/" : destination;
                    if (!nativePath.startsWith("/")) {
                        nativePath = "/" + nativePath;
                    }
                    Uri.Builder builder = new Uri.Builder()
                            .scheme(nativeScheme)
                            .authority(host == null || host.isEmpty() ? data.getHost() : host)
                            .path(nativePath);
                    // The query is copied in its encoded form, so escapes are not encoded a second
                    // time.
                    if (rule.preserveQuery && data.getQuery() != null) {
                        builder.encodedQuery(data.getEncodedQuery());
                    }
                    nativeUrl = builder.build().toString();
                }
                return new DeepLinkMatch(
                        true,
                        false,
                        rule.destinationType,
                        nativeUrl,
                        rule.authenticationRequired,
                        rule.fallback,
                        isWebViewTrigger && "webview".equals(rule.destinationType),
                        "browser".equals(rule.destinationType));
            }
            // No rule matched. An allowed web host opened from outside the WebView still opens in
            // the WebView, and everything else is blocked.
            if (isWebScheme && isAllowedHost(host) && !isWebViewTrigger) {
                return new DeepLinkMatch(true, false, "webview", original, false, "webview", false, false);
            }
            return blockedDecision();
        }
        // The same fallback applies when routing is disabled or has no routes.
        if (isWebScheme && isAllowedHost(host) && !isWebViewTrigger) {
            return new DeepLinkMatch(true, false, "webview", original, false, "webview", false, false);
        }
        return blockedDecision();
    }

    public final boolean isAllowedHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        for (String allowed : allowedHosts) {
            // Suffix matching needs a dot, so "shop.example.com" matches "example.com" but
            // "badexample.com" does not.
            if (host.equals(allowed) || host.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }
    public static DeepLinkMatch blockedDecision() {
        // A blocked decision always carries an empty URL and the "home" fallback.
        return new DeepLinkMatch(false, true, "ignore", "", false, "home", false, false);
    }
}
