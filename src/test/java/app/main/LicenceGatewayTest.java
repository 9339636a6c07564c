package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import app.host.Page;
import com.spotyfa.app.R;
import gateway.GatewayStandIn;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence check against the gateway (whose stand-in always refuses), the block screen and the banner. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGatewayTest {
    private GatewayStandIn gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = GatewayStandIn.start();
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    private static boolean blocked(Page page) {
        // A visible error panel is the block screen.
        return page.activity.errorPanel.getVisibility() == View.VISIBLE;
    }

    /** Waits until the gateway got that many checks and the licence worker has handed their answers on. */
    private void settled(Page page, int checks) throws Exception {
        // The count is exact, so a check triggered more often than expected makes the wait fail.
        // Waiting on an empty executor task and then idling lets the worker's result reach the
        // activity before blocked is read.
        assertTrue(page.idleUntil(() -> gateway.licenseChecks.size() == checks));
        ((ExecutorService) page.activity.configSyncer.executor).submit(() -> { }).get();
        page.idle();
        assertTrue(blocked(page));
    }

    @Test
    public void refusedLicenceShowsTheBlockScreenWithRetryAndSupport() throws Exception {
        Page page = Page.start();
        settled(page, 2);
        MainActivity activity = page.activity;
        // While blocked the WebView is gone, not just covered.
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals("App suspended", activity.errorTitle.getText().toString());
        assertEquals("This app has been suspended and cannot be used right now.", activity.errorText.getText().toString());
        assertEquals("Check again", activity.retryButton.getText().toString());
        // Each check carries the app's installation id under InstallationId.
        assertEquals(activity.configSyncer.getInstallationId(), gateway.licenseChecks.get(0).getString("InstallationId"));

        activity.supportButton.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The support button opens the terms link in another app.
        assertEquals("https://terms.example/#/terms", opened.getDataString());

        activity.retryButton.performClick();
        // Retry sends a third check, and the refusal keeps the block screen.
        assertTrue(page.idleUntil(() -> gateway.licenseChecks.size() == 3));
        assertTrue(blocked(page));
    }

    @Test
    public void savedStateIsAppliedAtStartAndRefreshedAfterFifteenMinutesAndOnResume() throws Exception {
        Page first = Page.start();
        settled(first, 2); // onCreate and onResume
        first.controller.pause().stop().destroy();

        // Within 15 minutes: the saved block shows at once, and only the resume asks the gateway again.
        Page second = Page.start();
        // The saved refusal is shown before any new check has come back.
        assertTrue(blocked(second));
        // Within 15 minutes of the last check the start itself does not ask again, so only the
        // resume adds a check: 2 becomes 3.
        settled(second, 3);
        assertEquals(3, gateway.licenseChecks.size());

        second.controller.pause().resume();
        settled(second, 4); // the check has saved its time before the clock is moved back below
        second.controller.pause().stop().destroy();

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appbuilder_license_v2", 0);
        // Setting checked_at back exactly 15 minutes makes the saved result stale. The third start
        // then checks in both onCreate and onResume, taking the count from 4 to 6.
        prefs.edit().putLong("checked_at", System.currentTimeMillis() - 15 * 60_000L).commit(); // 15 minutes later
        Page third = Page.start();
        assertTrue(third.idleUntil(() -> gateway.licenseChecks.size() == 6));
    }

    @Test
    public void blockedStatusesPickTheirTexts() throws Exception {
        LicenseManager licence = Page.start().activity.configSyncer;
        // ProjectStatus picks the title: Archived gives "App archived", while Deleted gives "App
        // unavailable", as does AppAccessible false.
        assertEquals("App archived", licence.parseLicenseStatus(new JSONObject("{ProjectStatus:'Archived'}")).prefix);
        assertEquals("App unavailable", licence.parseLicenseStatus(new JSONObject("{ProjectStatus:'Deleted'}")).prefix);
        assertEquals("App unavailable", licence.parseLicenseStatus(new JSONObject("{AppAccessible:false}")).prefix);
        // Status suspended wins over ProjectStatus Archived. BlockText becomes the suffix and
        // BannerUrl the tag.
        StoryOptions suspended = licence.parseLicenseStatus(new JSONObject(
                "{Status:'suspended',ProjectStatus:'Archived',BlockText:'Pay the bill',BannerUrl:'https://musicapp.example/help'}"));
        assertEquals("App suspended", suspended.prefix);
        assertEquals("Pay the bill", suspended.suffix);
        assertEquals("https://musicapp.example/help", suspended.tag);
        // parseBlockedResult turns a NotFound error into a muted "App removed" state. For another
        // status code, such as Failed, it returns null.
        StoryOptions removed = licence.parseBlockedResult(new JSONObject("{IsError:true,StatusCode:'NotFound'}"));
        assertTrue(removed.muted);
        assertEquals("App removed", removed.prefix);
        assertEquals(null, licence.parseBlockedResult(new JSONObject("{IsError:true,StatusCode:'Failed'}")));
        // An empty status is not muted.
        assertFalse(licence.parseLicenseStatus(new JSONObject("{}")).muted);
    }

    @Test
    public void bannerOpensItsLinkAndItsCloseSnoozesItForTheGivenHours() throws Exception {
        Page page = Page.start();
        settled(page, 2);
        MainActivity activity = page.activity;
        StoryOptions notice = activity.configSyncer.parseLicenseStatus(new JSONObject(
                "{ShowBanner:true,BannerTitle:'Terms changed',BannerText:'Read them',BannerUrl:'https://musicapp.example/terms',BannerDismissHours:2}"));
        // The licence manager's host is the activity's callback object, so applying a state here
        // updates the real views.
        AppHostCallbacks host = (AppHostCallbacks) activity.configSyncer.host;
        host.applyLicenseState(notice);
        View banner = activity.findViewById(R.id.license_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Terms changed", ((TextView) activity.findViewById(R.id.license_banner_title)).getText().toString());
        activity.findViewById(R.id.license_banner_action).performClick();
        assertEquals("https://musicapp.example/terms",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        long before = System.currentTimeMillis();
        activity.findViewById(R.id.license_banner_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        SharedPreferences prefs = (SharedPreferences) activity.configSyncer.prefs;
        long until = prefs.getLong("dismiss_until", 0L);
        // The snooze ends 2 hours after the click. Bounding it by the times before and after the
        // click allows for the time the click itself takes.
        assertTrue(until >= before + 2 * 3600_000L && until <= System.currentTimeMillis() + 2 * 3600_000L);
        host.applyLicenseState(notice);
        // While dismiss_until lies ahead, applying the same notice keeps the banner hidden.
        assertEquals(View.GONE, banner.getVisibility());
        prefs.edit().putLong("dismiss_until", System.currentTimeMillis() - 1).commit(); // the 2 hours have passed
        host.applyLicenseState(notice);
        // Once dismiss_until has passed, the same notice shows the banner again.
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
