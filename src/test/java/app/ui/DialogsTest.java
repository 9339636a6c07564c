/*
 * Exercises the page's dialog, snackbar, sheet and loading methods by answering the native UI as a
 * user would, through Robolectric's dialog and toast shadows and clicks on found views. Methods
 * that wait for the user are sent with page.send, which returns an id whose reply stays null until
 * the dialog is answered and the page idles; immediate methods use page.call. The static helpers
 * json, code and find are reused by the other tests in the package. Interactive calls are made
 * after page.tap, and letting the clock run past the tap is how gesture refusals are produced.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Dialogs and loading, answered as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    /**
     * Reads error.code from a reply; it expects an error object, since optJSONObject yields null
     * when none is present and the chained call would then fail.
     */
    static String code(JSONObject reply) {
        return reply.optJSONObject("error").optString("code");
    }

    /**
     * Depth-first search of a view tree for the first TextView whose text equals the given string
     * exactly; Button extends TextView, so dialog buttons and snackbar actions are found too.
     * Returns null when nothing matches, and callers click the result directly.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void alertAndConfirmAnswerTheirButtons() throws Exception {
        Page page = Page.start();
        page.tap();
        String alert = page.send("ui.alert", json("{\"title\":\"T\",\"message\":\"Saved\"}"));
        // The alert is still open, so no reply has been sent yet.
        assertNull(page.reply(alert));
        // Clicking the positive button plays the user; page.idle then lets the answer reach the
        // page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        assertTrue(page.reply(alert).getJSONObject("data").getBoolean("acknowledged"));

        // The confirm is sent while the first tap still counts, with no new tap.
        String confirm = page.send("ui.confirm", json("{\"message\":\"Delete?\"}"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        page.idle();
        // The negative button answers with confirmed false rather than an error.
        assertFalse(page.reply(confirm).getJSONObject("data").getBoolean("confirmed"));
    }

    @Test
    public void toastSnackbarAndActionSnackbar() throws Exception {
        Page page = Page.start();
        page.tap();
        // A toast answers at once with a top-level ok flag, not a data object.
        assertTrue(page.call("ui.toast", json("{\"message\":\"Hello\"}")).getBoolean("ok"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertTrue(page.call("ui.snackbar", json("{\"message\":\"Plain\"}")).getJSONObject("data").getBoolean("shown"));

        // A snackbar with an action waits for it: the reply stays unanswered until the button
        // labelled with the action's title is clicked.
        String id = page.send("ui.snackbar", json("{\"message\":\"Removed\",\"action\":{\"id\":\"undo\",\"title\":\"Undo\"}}"));
        assertNull(page.reply(id));
        // The snackbar lives in the activity's decor view, so the search starts there and finds
        // the action by its title.
        find(page.activity.getWindow().getDecorView(), "Undo").performClick();
        page.idle();
        JSONObject data = page.reply(id).getJSONObject("data");
        assertEquals("undo", data.getString("actionId"));
    }

    @Test
    public void bottomSheetAndActionSheetReportTheChosenItem() throws Exception {
        Page page = Page.start();
        page.tap();
        String id = page.send("ui.bottomSheet", json("{\"items\":[{\"id\":\"a\",\"title\":\"Alpha\"},{\"id\":\"b\",\"title\":\"Beta\"}]}"));
        // The sheet is a plain Dialog, not an AlertDialog, so its items are found by their titles
        // in its window.
        Dialog sheet = ShadowDialog.getLatestDialog();
        find(sheet.getWindow().getDecorView(), "Beta").performClick();
        page.idle();
        JSONObject data = page.reply(id).getJSONObject("data");
        assertEquals("b", data.getString("id"));
        // index is zero-based: Beta is the second item, so index 1.
        assertEquals(1, data.getInt("index"));
        // Choosing an item also dismisses the sheet.
        assertFalse(sheet.isShowing());

        page.tap();
        String action = page.send("ui.actionSheet", json("{\"actions\":[\"Copy\",\"Move\"]}"));
        // Action sheet items come from a string array and the reply gives the clicked position, 1
        // for Move.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        page.idle();
        assertEquals(1, page.reply(action).getJSONObject("data").getInt("action"));
    }

    @Test
    public void closingDialogsAnswersUserCancelled() throws Exception {
        Page page = Page.start();
        page.tap();
        String alert = page.send("ui.alert", json("{\"message\":\"M\"}"));
        // Cancelling the dialog, rather than pressing a button, answers with the USER_CANCELLED
        // error instead of acknowledged.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        page.idle();
        assertEquals("USER_CANCELLED", code(page.reply(alert)));

        page.tap();
        String sheet = page.send("ui.bottomSheet", json("{\"items\":[{\"id\":\"a\",\"title\":\"Alpha\"}]}"));
        // The sheet offers a Cancel entry beside its items; clicking it gives the same error as
        // cancelling a dialog.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel").performClick();
        page.idle();
        assertEquals("USER_CANCELLED", code(page.reply(sheet)));
    }

    @Test
    public void invalidArgumentsAndMissingGestureAreRefused() throws Exception {
        Page page = Page.start();
        // Advancing 3100 ms with no tap leaves no recent gesture, so this first call is refused on
        // that ground.
        page.idleFor(3100);
        assertEquals("USER_GESTURE_REQUIRED", code(page.call("ui.bottomSheet", json("{\"items\":[{\"id\":\"a\"}]}"))));
        page.tap();
        // A message of only spaces counts as empty.
        assertEquals("INVALID_ARGUMENT", code(page.call("ui.toast", json("{\"message\":\"  \"}"))));
        assertEquals("INVALID_ARGUMENT", code(page.call("ui.alert", json("{}"))));
        assertEquals("INVALID_ARGUMENT", code(page.call("ui.snackbar", json("{}"))));
        // An empty items array is refused, as is a missing message for alert and snackbar above.
        assertEquals("INVALID_ARGUMENT", code(page.call("ui.bottomSheet", json("{\"items\":[]}"))));
    }

    @Test
    public void loadingStaysUntilEveryShowIsHidden() throws Exception {
        Page page = Page.start();
        page.tap();
        // Two shows need two hides: the overlay is counted, not toggled.
        page.call("loading.show", json("{\"text\":\"Wait\"}"));
        page.call("loading.show", json("{}"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(40, page.call("loading.progress", json("{\"progress\":40}")).getJSONObject("data").getInt("progress"));
        // Progress above 100 is clamped: 250 comes back as 100.
        assertEquals(100, page.call("loading.progress", json("{\"progress\":250}")).getJSONObject("data").getInt("progress"));
        page.call("loading.hide", null);
        // One hide after two shows leaves the dialog up.
        assertTrue(loading.isShowing());
        page.tap();
        // The second hide uses the ui.loading.hide name, which counts the same as loading.hide.
        page.call("ui.loading.hide", null);
        assertFalse(loading.isShowing());
    }
}
