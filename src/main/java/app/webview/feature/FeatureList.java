/*
 * Copies the WebView provider's advertised feature strings into a set once, at class
 * initialization.
 */
package app.webview.feature;

import java.util.Arrays;
import java.util.HashSet;

import androidx.webkit.internal.WebViewGlueCommunicator;

public abstract class FeatureList {
    public static final HashSet features = new HashSet(Arrays.asList(WebViewGlueCommunicator.getFactory().getWebViewFeatures()));
}
