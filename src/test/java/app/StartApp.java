package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.main.MainActivity;

import gateway.GatewayStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host (not a test of the app): launches MainActivity as Android would, from the launcher
 * or with -Dstart.url (a VIEW intent) and -Dstart.extras=k=v,k2=v2, lets the main looper run for -Dstart.seconds,
 * prints what the screen shows and saves the window as target/start.png. Run: mvn -q test -Dtest=StartApp
 * With -Dstart.gateway=LATEST[,force] the gateway stand-in (stubs/gateway) serves the app's gateway procs on
 * 127.0.0.1, offering app version code LATEST (optionally forced); its licence answer always refuses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String url = System.getProperty("start.url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String gatewayArg = System.getProperty("start.gateway", "");
        GatewayStandIn gateway = gatewayArg.isEmpty() ? null : GatewayStandIn.start();
        if (gateway != null) {
            gateway.latestVersionCode = Integer.parseInt(gatewayArg.split(",")[0].trim());
            gateway.latestVersionName = "v" + gateway.latestVersionCode;
            gateway.forceUpdate = gatewayArg.endsWith(",force");
        }
        app.host.AppProcess.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        app.host.Page.finishMigration(activity.findViewById(com.spotyfa.app.R.id.web_view));
        for (int i = 0; gateway != null && i < 40; i++) {
            Thread.sleep(50); // the gateway calls run on the app's worker threads; their results post to the main looper
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("start.seconds", 3)));
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen of " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window saved as " + png.getAbsolutePath());
        if (gateway != null) {
            System.out.println("== gateway stand-in calls " + gateway.calls);
            gateway.close();
        }
    }

    private static void print(View view, String indent) {
        boolean shown = view.getVisibility() == View.VISIBLE;
        if (!shown && !(view instanceof WebView)) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName()).append(shown ? "" : " (hidden)");
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0x70) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id without a resource name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
            line.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
