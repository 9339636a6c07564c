// STAND-IN, not the real gateway: a small local replacement of https://gateway.example/api/sp/exec, which is
// not on these machines. It listens on 127.0.0.1 only; tests and the start command (-Dstart.gateway) start it
// and point the app at it through the system property app.gateway.url (see app.main.GatewayAddress).
// It serves the procs from what the app sends: the licence proc ALWAYS REFUSES (status Suspended, app not
// accessible), the version check answers from the latest version the run sets, behavior events, cache acks,
// push delivery reports and credential requests are recorded.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GatewayStandIn implements AutoCloseable {
    /** The system property the app reads its gateway address from. */
    public static final String PROPERTY = "app.gateway.url";

    /** The latest app version this run offers; 0 offers none (the app's own version is the latest). */
    public volatile int latestVersionCode;
    public volatile String latestVersionName = "";
    public volatile boolean forceUpdate;
    public volatile String updateUrl = "https://musicapp.example/update";
    /** The MQTT broker handed out with push credentials (empty: none). */
    public volatile String brokerUrl = "";
    public volatile long credentialTtlMillis = 7L * 24 * 3600000L;

    /** What the app sent, oldest first: every proc name, then the params of each recorded proc. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<JSONObject> licenseChecks = new CopyOnWriteArrayList<>();
    public final List<JSONObject> versionChecks = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<Long> ackedCacheVersions = new CopyOnWriteArrayList<>();
    public final List<JSONObject> deliveryReports = new CopyOnWriteArrayList<>();
    public final List<String> issuedTokens = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final String previousAddress;
    private boolean closed;

    private GatewayStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/sp/exec", this::handle);
        server.start();
        previousAddress = System.getProperty(PROPERTY);
        System.setProperty(PROPERTY, url());
    }

    /** Starts a stand-in on a free port of 127.0.0.1 and points the app's gateway address at it. */
    public static GatewayStandIn start() throws IOException {
        return new GatewayStandIn();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/sp/exec";
    }

    /** Stops the server and gives the app back the address it had before. */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        server.stop(0);
        if (previousAddress == null) System.clearProperty(PROPERTY);
        else System.setProperty(PROPERTY, previousAddress);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try (InputStream input = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            input.transferTo(body);
            JSONObject request = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            String proc = request.keys().next();
            JSONObject params = request.getJSONObject(proc).optJSONObject("params");
            if (params == null) params = new JSONObject();
            calls.add(proc);
            reply.put(proc, answer(proc, params));
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private JSONObject answer(String proc, JSONObject params) throws Exception {
        JSONArray items = new JSONArray();
        switch (proc) {
            case "app_api_public_projectlicense_status":
                // Always refused: no licence is ever granted by this stand-in.
                licenseChecks.add(params);
                items.put(new JSONObject().put("Status", "Suspended").put("ProjectStatus", "Active").put("AppAccessible", false));
                break;
            case "app_api_public_appversion_check":
                versionChecks.add(params);
                int current = params.optInt("AppVersionCode", 0);
                boolean available = latestVersionCode > current;
                items.put(new JSONObject()
                        .put("UpdateAvailable", available)
                        .put("IsForce", available && forceUpdate)
                        .put("TargetVersionCode", available ? latestVersionCode : current)
                        .put("TargetVersionName", available ? latestVersionName : "")
                        .put("ReleaseNotes", "")
                        .put("UpdateUrl", available ? updateUrl : "")
                        .put("DirectDownloadUrl", "")
                        .put("IsDirectDownload", false)
                        .put("StoreType", "direct"));
                break;
            case "app_api_public_appbehavior_track":
                events.add(params);
                break;
            case "app_api_public_projectcache_ack":
                ackedCacheVersions.add(params.optLong("CacheVersion", 0L));
                break;
            case "app_api_public_pushdelivery_report":
                deliveryReports.add(params);
                break;
            case "app_api_public_pushcredential_refresh":
                String token = "standin-" + UUID.randomUUID();
                issuedTokens.add(token);
                items.put(new JSONObject()
                        .put("Token", token)
                        .put("ExpiresAt", System.currentTimeMillis() + credentialTtlMillis)
                        .put("BrokerUrl", brokerUrl)
                        .put("Topic", "inotify/" + params.optString("InstallationId", "")));
                break;
            default:
                return new JSONObject().put("IsError", true).put("StatusCode", "NotFound").put("StatusMessage", "Unknown proc.");
        }
        return new JSONObject().put("IsError", false).put("StatusCode", "Success").put("Items", items);
    }
}
