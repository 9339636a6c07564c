package app.main;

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
}
