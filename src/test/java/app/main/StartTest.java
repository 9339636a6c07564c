/*
 * Robolectric tests of what happens when the app starts through Page.start. They check the URL the
 * web view loads first and a page call that gets a native answer. They also check that a crash on
 * another thread is recorded when consent is on and then handed on, and that a background
 * registration succeeds right after the start. The crash test replaces the process-wide default
 * uncaught-exception handler, so it restores the previous one in its finally block.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartLoadsTheHomePage() {
        Page page = Page.start();
        // getLastLoadedUrl reports only the most recent load, so this passes only if no other URL
        // was loaded after the home page before the assert.
        assertEquals("https://musicapp.example", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void pageCallReachesNativeCodeAndGetsItsAnswer() throws Exception {
        Page page = Page.start();
        JSONObject reply = page.call("core.initialize", null);
        // The whole reply is the assertion message, so a failed call shows its error object
        // instead of a bare false.
        assertTrue(String.valueOf(reply), reply.getBoolean("ok"));
        assertEquals("android", reply.getJSONObject("data").getString("platform"));
    }

    @Test
    public void anUncaughtExceptionAfterTheStartIsRecordedWithConsentAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        // This is set before Page.start, and the assertion below expects the worker's error to
        // reach this lambda after the app has started.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
        try {
            Page page = Page.start();
            SharedPreferences diagnostics = page.activity.getSharedPreferences("appbuilder_diagnostics", 0);
            // commit writes synchronously, so consent is stored before the worker thread throws.
            diagnostics.edit().putBoolean("consent", true).commit();
            Thread worker = new Thread(() -> { throw new IllegalStateException(); }, "worker");
            worker.start();
            // The uncaught handler runs on the dying thread itself, so join waits until it has
            // both recorded the crash and handed the error on.
            worker.join();
            assertTrue(handedOn[0] instanceof IllegalStateException);
            // The default of "{}" makes a missing record fail on getString with a JSONException
            // instead of a NullPointerException.
            JSONObject crash = new JSONObject(diagnostics.getString("lastCrash", "{}"));
            assertEquals("worker", crash.getString("thread"));
            assertEquals(IllegalStateException.class.getName(), crash.getString("exceptionType"));
        } finally {
            // The handler is process-wide, so leaving the lambda in place would swallow crashes in
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void theAppsOwnStartInitialisesWorkManagerForBackgroundTasks() throws Exception {
        Page page = Page.start();
        page.tap();
        // The test only checks that the reply is ok. That requires the registration to succeed on
        // the WorkManager set up by the app's own start, not on one set up by this test.
        JSONObject reply = page.call("background.register", new JSONObject().put("id", "w").put("url", "https://127.0.0.1:9/x"));
        assertTrue(String.valueOf(reply), reply.getBoolean("ok"));
    }
}
