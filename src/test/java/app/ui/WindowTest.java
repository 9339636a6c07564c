/*
 * Checks that page calls change the Activity's window: flags, bar colours, orientation and
 * keyboard mode, and that system-bar insets reach both the root view's padding and the page. Each
 * test starts its own Page and reads every result back from the Window or the Activity. The last
 * test covers a refused value, a fallback value and a refused picture-in-picture request.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.WindowManager;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.host.Page;
import com.spotyfa.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Window state set by the page. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    /**
     * flags is a bit set, so each check masks out the one bit it tests.
     */
    static int flags(Page page) {
        return page.activity.getWindow().getAttributes().flags;
    }

    @Test
    public void pageSetsWindowFlagsBarsOrientationAndKeyboardMode() throws Exception {
        Page page = Page.start();
        page.call("screen.keepAwake", new JSONObject().put("enabled", true));
        assertTrue((flags(page) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.call("security.setScreenCaptureAllowed", new JSONObject().put("allowed", false));
        assertTrue((flags(page) & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        page.call("security.setScreenCaptureAllowed", new JSONObject().put("allowed", true));
        assertFalse((flags(page) & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        page.call("statusBar.configure", new JSONObject().put("background", "#112233"));
        assertEquals(Color.parseColor("#112233"), page.activity.getWindow().getStatusBarColor());
        page.call("navigationBar.configure", new JSONObject().put("background", "#445566"));
        assertEquals(Color.parseColor("#445566"), page.activity.getWindow().getNavigationBarColor());

        page.call("screen.orientation", new JSONObject().put("mode", "landscape"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        page.call("keyboard.setResizeMode", new JSONObject().put("mode", "pan"));
        // softInputMode also carries state bits, so only the adjust part is compared.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                page.activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertEquals("light", page.call("theme.get", null).getJSONObject("data").getString("scheme"));
        assertTrue(page.call("screen.getSafeArea", null).getJSONObject("data").has("top"));
        // The tap supplies the user gesture that pip.enter needs; the last test shows the refusal
        // when no tap precedes it.
        page.tap();
        assertTrue(page.call("pip.enter", null).getJSONObject("data").getBoolean("entered"));
    }

    @Test
    public void edgeToEdgeFromTheConfigHandsTheInsetsToThePage() throws Exception {
        Page page = Page.start();
        View root = page.activity.findViewById(R.id.app_native_root);
        // Sends insets of 48 px at the top and 96 px at the bottom to the root view, as the system
        // would; idle() lets the posted work run.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 96)).build());
        page.idle();
        // Edge-to-edge from the config makes the root view take the top inset as padding.
        assertEquals(48, root.getPaddingTop());
        float density = page.activity.getResources().getDisplayMetrics().density;
        JSONObject area = page.call("screen.getSafeArea", null).getJSONObject("data");
        // The safe area is reported in dp, the pixel inset divided by density; at density 2 the
        // top would be 24.
        assertEquals(48 / density, area.getDouble("top"), 0.01);
        assertEquals(96 / density, area.getDouble("bottom"), 0.01);
        // The CSS variable holds whole pixels cut down by the int cast: 48 at density 1.5 gives
        // 32, written as '32px'.
        String css = "--safe-area-inset-top','" + (int) (48 / density) + "px'";
        assertTrue(page.scripts().stream().anyMatch(script -> script.contains(css)));
    }

    @Test
    public void unknownValuesAreRefusedOrFallBack() throws Exception {
        Page page = Page.start();
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("screen.orientation", new JSONObject().put("mode", "sideways"))));
        // An unknown keyboard mode is not refused; it falls back to resize.
        assertEquals("resize", page.call("keyboard.setResizeMode", new JSONObject().put("mode", "zoom")).getJSONObject("data").getString("mode"));
        // With no tap before it and 3100 ms of idle time, pip.enter is refused for lack of a user
        // gesture.
        page.idleFor(3100);
        assertEquals("USER_GESTURE_REQUIRED", DialogsTest.code(page.call("pip.enter", null)));
    }
}
