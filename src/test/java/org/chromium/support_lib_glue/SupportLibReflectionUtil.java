package org.chromium.support_lib_glue;

import app.host.WebMessageHost;

import java.lang.reflect.InvocationHandler;

/** Host part: the entry point androidx.webkit looks up in the WebView APK's class loader; see app.host.WebMessageHost. */
public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return WebMessageHost.factory();
    }
}
