/*
 * Drives background.register, status and cancel through Page against a local HTTPS server that
 * records each request and answers with a settable status. Each test registers a task, advances
 * virtual time with page.idleFor, then checks the recorded requests and the state reported by
 * background.status.
 */
package app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.host.Page;
import app.host.TestHttps;
import app.host.WorkHost;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** background.register|status|cancel from a page, run by the real WorkManager against a served https URL. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class BackgroundTasksTest {
    /**
     * Created fresh for each test; its status field sets the reply code, and requests logs each
     * call as "METHOD path|X-Test|body".
     */
    private TestHttps server;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // Runs before Page.start, so the page is created after the work host is set up.
        WorkHost.init();
        server = new TestHttps();
        page = Page.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Returns the data object; for an id that was never queued, state is "missing".
     */
    private JSONObject status(String id) throws Exception {
        return page.call("background.status", new JSONObject().put("id", id)).getJSONObject("data");
    }

    /**
     * The base task, with an id and the served /hook URL; tests add the method, body, headers,
     * attempts, interval or delay.
     */
    private JSONObject task(String id) throws Exception {
        return new JSONObject().put("id", id).put("url", server.url("/hook"));
    }

    @Test
    public void registeredTaskSendsItsRequestAndReportsTheResult() throws Exception {
        // The padded id is later read back as "job-1", and the method "put" is sent as PUT.
        JSONObject reply = page.call("background.register", task(" job-1 ").put("method", "put")
                .put("body", "{\"a\":1}").put("headers", new JSONObject().put("X-Test", "yes")));
        assertTrue(String.valueOf(reply), reply.getBoolean("ok"));
        assertEquals("oneTime", reply.getJSONObject("data").getString("mode"));
        // The request has already been recorded by the time register returns.
        assertEquals("[PUT /hook|yes|{\"a\":1}]", server.requests.toString());
        JSONObject status = status("job-1");
        assertEquals("succeeded", status.getString("state"));
        assertEquals(200, status.getInt("httpStatus"));
        // Lowercase hex SHA-256 of the reply body "done", padded to 64 characters because
        // BigInteger drops leading zeros.
        String sha = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest("done".getBytes(StandardCharsets.UTF_8))));
        assertEquals(sha, status.getString("responseSha256"));
    }

    @Test
    public void serverErrorsAreRetriedWithBackoffUpToTheAttemptLimit() throws Exception {
        server.status = 503;
        page.call("background.register", task("retry").put("maxAttempts", 9));
        assertEquals(1, server.requests.size());
        JSONObject status = status("retry");
        assertEquals("enqueued", status.getString("state"));
        assertEquals(1, status.getInt("runAttemptCount"));
        page.idleFor(29_000);
        assertEquals(1, server.requests.size());
        // Exponential backoff from 30 s: 30, 60, 120, 240 s; 9 attempts are clamped to 5.
        page.idleFor(1_000 + 60_000 + 120_000 + 240_000 + 3_600_000);
        assertEquals(5, server.requests.size());
        status = status("retry");
        assertEquals("failed", status.getString("state"));
        assertEquals(503, status.getInt("httpStatus"));
        assertEquals("HTTP_503", status.getString("errorCode"));
    }

    @Test
    public void clientErrorsFailAtOnce() throws Exception {
        // A 4xx reply is not retried: an hour later there is still one request.
        server.status = 404;
        page.call("background.register", task("missing-page"));
        page.idleFor(3_600_000);
        assertEquals(1, server.requests.size());
        JSONObject status = status("missing-page");
        assertEquals("failed", status.getString("state"));
        assertEquals("HTTP_404", status.getString("errorCode"));
    }

    @Test
    public void periodicTaskRunsAgainAfterItsInterval() throws Exception {
        // 900000 ms (15 minutes) is accepted, while 899999 is rejected below.
        JSONObject reply = page.call("background.register", task("poll").put("minimumIntervalMs", 900000));
        assertEquals("periodic", reply.getJSONObject("data").getString("mode"));
        assertEquals(1, server.requests.size());
        assertEquals("enqueued", status("poll").getString("state"));
        page.idleFor(900_000);
        assertEquals(2, server.requests.size());
        JSONObject tooShort = page.call("background.register", task("poll").put("minimumIntervalMs", 899999));
        assertEquals("INVALID_ARGUMENT", tooShort.getJSONObject("error").getString("code"));
    }

    @Test
    public void cancelledDelayedTaskNeverRuns() throws Exception {
        // Cancelled within its 60 s delay; waiting twice the delay shows nothing was sent.
        page.call("background.register", task("later").put("delayMs", 60_000));
        JSONObject cancel = page.call("background.cancel", new JSONObject().put("id", "later"));
        assertTrue(cancel.getJSONObject("data").getBoolean("cancelled"));
        page.idleFor(120_000);
        assertTrue(server.requests.isEmpty());
        assertEquals("cancelled", status("later").getString("state"));
    }

    @Test
    public void unsafeRequestsAreRefusedBeforeAnythingIsQueued() throws Exception {
        // Plain http and a Cookie header are both refused, and a status of "missing" proves the
        // refused task was never queued.
        JSONObject plain = page.call("background.register", task("plain").put("url", "http://127.0.0.1/x"));
        assertFalse(plain.getBoolean("ok"));
        assertEquals("INVALID_ARGUMENT", plain.getJSONObject("error").getString("code"));
        JSONObject credential = page.call("background.register",
                task("cred").put("headers", new JSONObject().put("Cookie", "s=1")));
        assertEquals("INVALID_ARGUMENT", credential.getJSONObject("error").getString("code"));
        assertEquals("missing", status("cred").getString("state"));
    }
}
