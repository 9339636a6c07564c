/*
 * Checks downloads, the file viewer and uploads: downloads and transfers are looked up in the
 * shadowed DownloadManager by the id the page gets back, viewer calls are seen as started intents,
 * and an upload goes to a real HTTPS server started in the test on the loopback address. The
 * upload test creates a throwaway key pair with the JDK's keytool, serves it with HttpsServer, and
 * for its duration replaces the static HttpsURLConnection defaults so the self-signed certificate
 * is accepted; its finally block puts them back and stops the server. Upload progress is polled
 * with real sleeps rather than page idling.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import app.host.Page;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Downloads, the file viewer and uploads to a page-given https server (served here on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FilesTest {
    @Test
    public void downloadGoesToTheDownloadManagerAndViewerOpensTheFile() throws Exception {
        Page page = Page.start();
        JSONObject reply = page.call("download.start", new JSONObject().put("url", "https://musicapp.example/files/a.pdf"));
        // downloadId comes back as a string and is parsed to the long id DownloadManager uses.
        long id = Long.parseLong(reply.getJSONObject("data").getString("downloadId"));
        DownloadManager manager = (DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // With no file name given, the request's title is the last segment of the URL path.
        assertEquals("a.pdf", shadowOf(shadowOf(manager).getRequest(id)).getTitle().toString());

        JSONObject transfer = page.call("transfers.download", new JSONObject().put("url", "https://musicapp.example/b.mp3")
                .put("fileName", "b c.mp3")).getJSONObject("data");
        long transferId = transfer.getLong("id");
        // A space in the given file name comes back as an underscore in the title: "b c.mp3"
        // becomes "b_c.mp3".
        assertEquals("b_c.mp3", shadowOf(shadowOf(manager).getRequest(transferId)).getTitle().toString());
        // Status and cancel take the numeric id that transfers.download returned.
        assertEquals("running", page.call("transfers.status", new JSONObject().put("id", transferId)).getJSONObject("data").getString("state"));
        assertTrue(page.call("transfers.cancel", new JSONObject().put("id", transferId)).getJSONObject("data").getBoolean("cancelled"));

        page.call("viewer.openPdf", new JSONObject().put("url", "https://musicapp.example/files/a.pdf"));
        // The viewer hands the URL to another app through an ACTION_VIEW intent typed as PDF, read
        // back from the activity's started intents.
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void fileNamesOutsideDownloadsAndEmptyUrlsAreRefused() throws Exception {
        Page page = Page.start();
        // A file name that climbs out of the download folder with ../ is refused.
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("download.start",
                new JSONObject().put("url", "https://musicapp.example/a").put("fileName", "../../data/x"))));
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("viewer.openFile", new JSONObject())));
        // Either the plain http URL or the file URI can cause this refusal; only the code is
        // checked.
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("transfers.upload",
                new JSONObject().put("url", "http://127.0.0.1/up").put("fileUri", "file:///x"))));
        // An unknown upload id is not an error; its state reads missing.
        assertEquals("missing", page.call("transfers.uploadStatus", new JSONObject().put("id", "nope"))
                .getJSONObject("data").getString("state"));
    }

    @Test
    public void uploadPutsTheFileToTheServerAndReportsCompletion() throws Exception {
        // Only a unique temp path is wanted: keytool would try to load an existing empty file as a
        // key store, so the file is deleted first.
        File store = File.createTempFile("upload", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero exit means no key store was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext serverTls = SSLContext.getInstance("TLS");
        // Only server key managers are set; null trust managers and random source take the
        // defaults.
        serverTls.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, read back below for the upload URL; backlog 0 uses the system
        // default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Collects the request body and answers 201 with no body (length -1), then closes the
        // exchange.
        server.createContext("/up", exchange -> {
            exchange.getRequestBody().transferTo(received);
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        // Saves the current defaults so the finally block can restore them for later tests in the
        // same JVM.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            SSLContext trustAll = SSLContext.getInstance("TLS");
            // Accepts any certificate chain so the self-signed one generated above passes; with
            // the host verifier below it applies to every HttpsURLConnection opened while the
            // defaults are replaced.
            trustAll.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {}
                public void checkServerTrusted(X509Certificate[] chain, String type) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(trustAll.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);

            Page page = Page.start();
            File file = new File(page.activity.getCacheDir(), "song.txt");
            Files.write(file.toPath(), "la la la".getBytes());
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/up";
            JSONObject started = page.call("transfers.upload", new JSONObject().put("url", url).put("fileUri", "file://" + file.getPath()));
            String id = started.getJSONObject("data").getString("id");
            JSONObject state = null;
            // Polls up to 100 times, 100 ms apart, about 10 seconds in all, stopping once the
            // state leaves running.
            for (int i = 0; i < 100; i++) {
                state = page.call("transfers.uploadStatus", new JSONObject().put("id", id)).getJSONObject("data");
                if (!"running".equals(state.optString("state"))) break;
                Thread.sleep(100);
            }
            // The full state is the failure message, so an error reply shows in the report.
            assertEquals(state.toString(), "completed", state.getString("state"));
            assertEquals("la la la", received.toString());
            // 64 characters matches a 32-byte SHA-256 digest written as hex.
            assertTrue(state.getString("sha256").length() == 64);
        } finally {
            // Restores the saved defaults even when an assertion failed, then stops the server at
            // once and deletes the key store.
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
            server.stop(0);
            store.delete();
        }
    }
}
