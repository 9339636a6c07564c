/*
 * Sends localDatabase.* and offlineSync.* requests as the page would and waits for each reply by
 * its id. It then checks either the data of an ok reply or the error code of a failed one. Sync
 * runs against a local TestHttps server: the test sets its status code before each step and reads
 * its request log.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.host.Page;
import app.host.TestHttps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** localDatabase.* and offlineSync.* (asset native_local_db.json) as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
    private static JSONObject call(Page page, String method, JSONObject payload) throws Exception {
        // send returns the request id and await waits until the reply to that id arrives.
        return page.await(page.send(method, payload));
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(String.valueOf(reply), reply.getBoolean("ok"));
        return reply.getJSONObject("data");
    }

    private static String code(JSONObject reply) throws Exception {
        // Asserting not ok first makes an unexpected success show its whole reply.
        assertFalse(String.valueOf(reply), reply.getBoolean("ok"));
        return reply.getJSONObject("error").getString("code");
    }

    private static JSONObject sql(String sql, Object... params) throws Exception {
        // The params array binds to the ? placeholders in order.
        return new JSONObject().put("sql", sql).put("params", new JSONArray(params));
    }

    @Test
    public void pageWritesAndReadsItsTables() throws Exception {
        Page page = Page.start();
        data(call(page, "localDatabase.execute", sql("CREATE TABLE songs(id INTEGER PRIMARY KEY, title TEXT)")));
        // The title is bound as a parameter, so its quote and DROP text are stored literally; one
        // row changes and the table survives.
        JSONObject insert = data(call(page, "localDatabase.execute", sql("INSERT INTO songs(title) VALUES (?)", "Intro'); DROP TABLE songs;--")));
        assertEquals(1, insert.getLong("changes"));
        // lastInsertId from the insert is the new row's id, used here to read that row back.
        JSONArray rows = data(call(page, "localDatabase.query", sql("SELECT title FROM songs WHERE id = ?", insert.getLong("lastInsertId")))).getJSONArray("rows");
        assertEquals("Intro'); DROP TABLE songs;--", rows.getJSONObject(0).getString("title"));
        // With no deployment running, status reports idle.
        assertEquals("idle", data(call(page, "localDatabase.status", null)).getString("deploymentStatus"));
    }

    @Test
    public void queriesMustReadAndInternalTablesStayClosed() throws Exception {
        Page page = Page.start();
        // query accepts only reading statements, so DELETE is refused before it runs.
        assertEquals("DB_INVALID_REQUEST", code(call(page, "localDatabase.query", sql("DELETE FROM x"))));
        // Tables named with the __ab_ prefix are closed to the page in any letter case, as the
        // upper-case drop shows.
        assertEquals("DB_INVALID_REQUEST", code(call(page, "localDatabase.execute", sql("DROP TABLE __ab_deployment_state"))));
        assertEquals("DB_INVALID_REQUEST", code(call(page, "localDatabase.execute", sql("DROP TABLE __AB_DEPLOYMENT_STATE"))));
        // An empty statement is refused as an invalid request.
        assertEquals("DB_INVALID_REQUEST", code(call(page, "localDatabase.execute", sql(""))));
    }

    @Test
    public void outboxSyncsConflictsResolvesAndClears() throws Exception {
        try (TestHttps server = new TestHttps()) {
            Page page = Page.start();
            data(call(page, "offlineSync.enqueue", new JSONObject().put("id", "a").put("entity", "song").put("operation", "create")));
            assertEquals(1, data(call(page, "offlineSync.status", null)).getInt("pending"));
            // A 409 answer counts the item as a conflict instead of a failure.
            server.status = 409;
            JSONObject sync = data(call(page, "offlineSync.sync", new JSONObject().put("endpoint", server.url("/sync"))));
            assertEquals(1, sync.getInt("conflicts"));
            // Each log entry is method and path, then '|', then the body, which carries the queued
            // item's fields.
            assertTrue(server.requests.get(0).startsWith("POST /sync|") && server.requests.get(0).contains("\"entity\":\"song\""));
            // Resolving as local keeps the item so the next sync sends it again.
            assertTrue(data(call(page, "offlineSync.resolveConflict", new JSONObject().put("id", "a").put("resolution", "local"))).getBoolean("resolved"));
            server.status = 200;
            assertEquals(1, data(call(page, "offlineSync.sync", new JSONObject().put("endpoint", server.url("/sync")))).getInt("sent"));
            // Only the item that was sent counts as completed and is removed.
            assertEquals(1, data(call(page, "offlineSync.clearCompleted", null)).getInt("removed"));
        }
    }

    @Test
    public void itemsLeftPendingAreSentWhenTheAppStartsAgain() throws Exception {
        try (TestHttps server = new TestHttps()) {
            Page page = Page.start();
            server.status = 503;
            data(call(page, "offlineSync.enqueue", new JSONObject().put("id", "b").put("entity", "song").put("operation", "update")));
            // A 503 answer counts the item as failed and leaves it pending.
            assertEquals(1, data(call(page, "offlineSync.sync", new JSONObject().put("endpoint", server.url("/sync")))).getInt("failed"));
            page.controller.pause().stop().destroy();
            server.status = 200;
            Page again = Page.start();
            // A new start sends pending items without a page call. The log then holds the failed
            // attempt and the resend.
            assertTrue(again.idleUntil(() -> server.requests.size() == 2));
            // The successful resend leaves nothing pending.
            assertEquals(0, data(call(again, "offlineSync.status", null)).getInt("pending"));
        }
    }

    @Test
    public void syncNeedsAnHttpsEndpointAndValidItems() throws Exception {
        Page page = Page.start();
        // A plain http endpoint is refused, as are an item without an id and a resolution other
        // than those the code accepts, such as merge.
        assertEquals("SYNC_INVALID_REQUEST", code(call(page, "offlineSync.sync", new JSONObject().put("endpoint", "http://127.0.0.1/sync"))));
        assertEquals("SYNC_INVALID_REQUEST", code(call(page, "offlineSync.enqueue", new JSONObject().put("entity", "song"))));
        assertEquals("SYNC_INVALID_REQUEST", code(call(page, "offlineSync.resolveConflict", new JSONObject().put("id", "a").put("resolution", "merge"))));
    }
}
