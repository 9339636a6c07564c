/*
 * Runs a loopback HTTPS server whose key pair the JDK keytool generates into a temporary PKCS12
 * store for each instance. It also points the process-wide default HttpsURLConnection socket
 * factory at a client context that trusts only that store. handle runs on the server's threads and
 * appends to requests while a test may be reading it, so the list is copy-on-write and the reply
 * fields are volatile. close() must be called to stop the server and put the earlier default
 * factory back; otherwise later connections in the same JVM keep trusting only this certificate.
 */
package app.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Host part, not app code: an HTTPS server on 127.0.0.1 with a self-signed certificate made for the run (by the
 * JDK's keytool), for code that only accepts https URLs. While it is open, HttpsURLConnection trusts that
 * certificate (a test trust setting); close() stops the server and restores the previous trust.
 * Each request is recorded as "METHOD path|header X-Test|body"; the reply is the status and body set by the test.
 */
public final class TestHttps implements AutoCloseable {
    /**
     * Appended to from server threads; a CopyOnWriteArrayList lets a test iterate it while
     * requests are still arriving.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Read on each request, so a test may change status or body between calls; volatile makes the
     * change visible to the server thread.
     */
    public volatile int status = 200;
    public volatile String body = "done";

    private final HttpsServer server;
    /**
     * Captured when the field is initialised, before the constructor replaces the default, so
     * close() can restore it.
     */
    private final SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();

    public TestHttps() throws Exception {
        File dir = Files.createTempDirectory("testhttps").toFile();
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "testpass", "-keypass", "testpass")
                .redirectErrorStream(true).start();
        // Reads keytool's merged output to the end before waitFor, so the process cannot stall on
        // a full output pipe.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, "testpass".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        // The same key store is the trust anchor, because the self-signed certificate is its own
        // issuer.
        trust.init(keys);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        // The server context gets only key managers.
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        // The client context gets only trust managers built from that one store.
        clientContext.init(null, trust.getTrustManagers(), null);
        // Port 0 lets the system choose a free port; url() reads the actual port back from the
        // bound address.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.start();
        // Set last, after the server has started, so a failure at any earlier step leaves the
        // default factory unchanged.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "|"
                + exchange.getRequestHeaders().getFirst("X-Test") + "|" + sent);
        byte[] reply = body.getBytes(StandardCharsets.UTF_8);
        // Sends the exact byte length; with an empty body the length is 0, which HttpExchange
        // takes to mean a chunked response.
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
    }
}
