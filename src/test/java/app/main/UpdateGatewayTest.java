/*
 * Tests the update check against GatewayStandIn, which reports version 27 ("5.8.0") while the
 * build is 26 ("5.7.10"). Each test starts a fresh gateway and launches the app. It then waits
 * with settle until the version checks have reached the gateway and their answers have come back
 * to the main thread. After that it checks the dialog, the app.checkUpdate and app.startUpdate
 * page calls, and the activity started with gateway.updateUrl. Dialogs are read through
 * ShadowAlertDialog and counted through ShadowDialog.getShownDialogs, whose growing size shows
 * whether a new dialog appeared.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.host.Page;
import gateway.GatewayStandIn;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The version check at the gateway stand-in, the optional and the forced update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateGatewayTest {
    /**
     * This is a new gateway for each test. Tests change its fields before or between checks to
     * steer the next answer.
     */
    private GatewayStandIn gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = GatewayStandIn.start();
        // 27 is one above the build's version code of 26, which the first test asserts, so every
        // check finds a newer version.
        gateway.latestVersionCode = 27;
        gateway.latestVersionName = "5.8.0";
    }

    @After
    public void stopGateway() {
        // Closing it here keeps a gateway from carrying over into the next test.
        gateway.close();
    }

    /** Starts the app and waits for its two version checks (onCreate, onResume) and their answers. */
    private Page startAndSettle() throws Exception {
        Page page = Page.start();
        settle(page, 2);
        return page;
    }

    /** Waits until the gateway got that many checks and the update worker has handed their answers on. */
    private void settle(Page page, int checks) throws Exception {
        // idleUntil returns false if the count is never reached, and the assertTrue turns that
        // into a failure instead of a silent pass. The count must match exactly, so an extra check
        // also stalls here.
        assertTrue(page.idleUntil(() -> gateway.versionChecks.size() == checks));
        ((ExecutorService) page.activity.updateChecker.executor).submit(() -> { }).get();
        // Idling the main looper afterwards runs whatever that work posted back, such as showing
        // the dialog.
        page.idle();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void newerVersionOffersAnOptionalUpdateThatThePageCanStart() throws Exception {
        Page page = startAndSettle();
        // The first recorded check carries the installed version code, which the next line ties to
        // the build's own package info.
        assertEquals(26, gateway.versionChecks.get(0).getInt("AppVersionCode"));
        android.content.pm.PackageInfo build = page.activity.getPackageManager().getPackageInfo(page.activity.getPackageName(), 0);
        assertEquals("the build's version is the one the code sends", "26 5.7.10", build.versionCode + " " + build.versionName);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", title(dialog));
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // An optional update leaves the activity running.
        assertFalse(page.activity.isStopped);

        JSONObject check = page.call("app.checkUpdate", null);
        assertTrue(String.valueOf(check), check.getBoolean("ok"));
        assertTrue(check.getJSONObject("data").getBoolean("updateAvailable"));
        assertEquals("5.8.0", check.getJSONObject("data").getString("versionName"));
        assertFalse(check.getJSONObject("data").getBoolean("mandatory"));

        JSONObject start = page.call("app.startUpdate", null);
        assertTrue(String.valueOf(start), start.getBoolean("ok"));
        // startUpdate launches an activity whose data is the gateway's update URL.
        // getNextStartedActivity takes that intent off the application's queue.
        assertEquals(gateway.updateUrl, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void laterSnoozesThatVersionOnlyAndUpdateOpensItsLink() throws Exception {
        Page page = startAndSettle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is "Later", as the first test asserts.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        page.idle();
        // This is the baseline dialog count, so the next checks can tell whether a new dialog was
        // shown.
        int shown = ShadowDialog.getShownDialogs().size();

        // The third check must show no dialog because it finds the same version 27 the user
        // deferred.
        page.controller.pause().resume(); // checks again: the same version stays snoozed
        settle(page, 3);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        gateway.latestVersionCode = 28; // a newer version is offered again
        page.controller.pause().resume();
        // Waits for exactly one more dialog after the gateway starts reporting 28.
        assertTrue(page.idleUntil(() -> ShadowDialog.getShownDialogs().size() == shown + 1));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        assertEquals(gateway.updateUrl, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void forcedUpdateStopsTheAppAndKeepsItsDialog() throws Exception {
        // This is set before the app starts, so the very first check already answers with a forced
        // update.
        gateway.forceUpdate = true;
        Page page = startAndSettle();
        MainActivity activity = page.activity;
        assertTrue(activity.isStopped);
        // The web view is hidden, so only the dialog remains usable.
        assertEquals(View.GONE, activity.webView.getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update required", title(dialog));
        // The dialog is not cancelable, so back or an outside touch cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());

        int shown = ShadowDialog.getShownDialogs().size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        assertEquals(gateway.updateUrl, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // shown again after the link opens
        // The page sees the update as mandatory too.
        assertTrue(page.call("app.checkUpdate", null).getJSONObject("data").getBoolean("mandatory"));
    }
}
