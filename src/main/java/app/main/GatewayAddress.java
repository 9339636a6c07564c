package app.main;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway every proc call posts to. The system property app.gateway.url points it elsewhere for
 * a run or a test (e.g. at stubs/gateway on 127.0.0.1); without it the code's own address is used.
 */
public final class GatewayAddress {
    public static final String DEFAULT = "https://gateway.example/api/sp/exec";

    private GatewayAddress() {
    }

    public static String url() {
        return System.getProperty("app.gateway.url", DEFAULT);
    }

    /**
     * Posts params to a gateway proc, wrapped under the proc name with a one-item page as the gateway reads
     * them. The caller reads the reply and disconnects.
     */
    public static HttpURLConnection post(String proc, JSONObject params) throws IOException, JSONException {
        JSONObject body = new JSONObject().put(proc, new JSONObject().put("Page", 1).put("PageSize", 1).put("params", params));
        return JsonPost.send(url(), body);
    }
}
