// STAND-IN, not a real bundle server: the app's web bundle names its update address in its manifest
// ("updateUrl"), and no such server is on these machines. This serves a bundle directory that a test or run
// makes (its manifest.json with bundleVersion and files, and those files) on 127.0.0.1 only; the system
// property app.bundle.url points OtaBundleUpdater at it (see OtaBundleUpdater.PROPERTY).
package bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BundleServerStandIn implements AutoCloseable {
    public final File root;
    /** The paths asked for, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public BundleServerStandIn(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File(root, path.substring(1));
            boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            byte[] body = inside && file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 || inside && file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address of the bundle's manifest, for app.bundle.url. */
    public String manifestUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/manifest.json";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
