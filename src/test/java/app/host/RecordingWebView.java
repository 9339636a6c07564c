package app.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host part: Robolectric's WebView shadow keeps only the last script; the page harness needs every one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    public final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        callbacks.add(callback);
        super.evaluateJavascript(script, callback);
    }

    /** Host part: there is no engine to write a web archive, so a small MHT file stands for the page. */
    @Implementation
    protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(basename)) {
            out.write("MIME-Version: 1.0\r\nContent-Type: text/html\r\n\r\n<html>saved</html>".getBytes());
        } catch (java.io.IOException e) {
            basename = null;
        }
        if (callback != null) callback.onReceiveValue(basename);
    }
}
