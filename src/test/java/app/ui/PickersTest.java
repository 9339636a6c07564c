/*
 * Opens the page's date, time, date-time and select pickers and answers them as a user would, by
 * clicking the Material pickers' own buttons or list items, then reads the value the page gets
 * back. The default time zone is UTC for every test and restored afterwards, since picker values
 * are dates and times whose day depends on the zone. Picker dialogs are found through the support
 * fragment manager by tag, and each click is followed by idling the page so its reply arrives.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.DialogFragment;

import app.host.Page;
import com.spotyfa.app.R;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Material date and time pickers and the select list, answered as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * Zone in effect before the test, put back by restore().
     */
    private TimeZone zone;

    @Before
    public void utc() {
        zone = TimeZone.getDefault();
        // Pins UTC so results don't vary with the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    /**
     * Looks up the picker DialogFragment by tag, clicks a button inside its dialog by id, then
     * idles; the fragment must already be showing, otherwise the lookup gives null.
     */
    static void press(Page page, String tag, int button) {
        DialogFragment picker = (DialogFragment) page.activity.getSupportFragmentManager().findFragmentByTag(tag);
        picker.getDialog().findViewById(button).performClick();
        page.idle();
    }

    /**
     * Reads data.value from a reply that must already exist.
     */
    static String value(Page page, String id) throws Exception {
        return page.reply(id).getJSONObject("data").getString("value");
    }

    @Test
    public void datePickerAnswersTheConfirmedDay() throws Exception {
        Page page = Page.start();
        page.tap();
        String id = page.send("picker.date", new JSONObject("{\"value\":\"2024-05-06\"}"));
        // The picker is open but unanswered, so no reply yet.
        assertNull(page.reply(id));
        press(page, "appnative-date", R.id.confirm_button);
        // The confirmed day comes back as the same yyyy-MM-dd text that was sent.
        assertEquals("2024-05-06", value(page, id));
    }

    @Test
    public void timePickerAnswersHoursAndMinutes() throws Exception {
        Page page = Page.start();
        page.tap();
        String id = page.send("picker.time", new JSONObject("{\"value\":\"07:05\",\"is24Hour\":true}"));
        press(page, "appnative-time", R.id.material_timepicker_ok_button);
        // Hours and minutes come back zero-padded, the same text that was sent.
        assertEquals("07:05", value(page, id));
    }

    @Test
    public void dateTimePickerAsksDayThenTime() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // west of UTC, where the day can slip
        Page page = Page.start();
        page.tap();
        for (String time : new String[] {"2024-05-06T18:30", "2024-05-06T21:30"}) { // the evening is past midnight in UTC
            String id = page.send("picker.dateTime", new JSONObject().put("value", time));
            // Confirming the day only moves on to the time picker, under its own tag; the reply
            // waits for both steps.
            press(page, "appnative-datetime-date", R.id.confirm_button);
            assertNull(page.reply(id));
            press(page, "appnative-datetime-time", R.id.material_timepicker_ok_button);
            // The combined value equals the sent text, so neither evening slips to the next day.
            assertEquals(time, value(page, id));
        }
    }

    @Test
    public void selectAnswersTheTappedValue() throws Exception {
        Page page = Page.start();
        page.tap();
        String id = page.send("picker.select", new JSONObject("{\"items\":[{\"value\":\"s\",\"label\":\"Small\"},{\"value\":\"l\",\"label\":\"Large\"}]}"));
        // Clicking the second item answers with its value, not its label.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        page.idle();
        assertEquals("l", value(page, id));
    }

    @Test
    public void cancelsGestureAndEmptyListAreRefused() throws Exception {
        Page page = Page.start();
        page.idleFor(3100);
        // A null payload is refused for the missing gesture after the 3100 ms wait.
        assertEquals("USER_GESTURE_REQUIRED", DialogsTest.code(page.call("picker.date", null)));
        page.tap();
        String time = page.send("picker.time", null);
        // The time picker's cancel button answers USER_CANCELLED rather than a value.
        press(page, "appnative-time", R.id.material_timepicker_cancel_button);
        assertEquals("USER_CANCELLED", DialogsTest.code(page.reply(time)));
        String select = page.send("picker.select", new JSONObject("{\"items\":[{\"value\":\"s\"}]}"));
        // Cancelling the select list's dialog gives the same error.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        page.idle();
        assertEquals("USER_CANCELLED", DialogsTest.code(page.reply(select)));
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("picker.select", new JSONObject("{\"items\":[]}"))));
    }
}
