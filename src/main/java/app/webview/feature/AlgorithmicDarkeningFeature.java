/*
 * Decides whether algorithmic darkening can be used. The base check against the provider's
 * advertised feature list is kept as is from API 29 up. Below API 29 it is tightened: the loaded
 * WebView package must also report a major version of at least 105. Support is reported only from
 * API 33 upward.
 */
package app.webview.feature;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends Feature {
    public final Pattern versionPattern;

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
        // \A\d+ matches only the leading digits of versionName, so a name starting "104." yields
        // 104 and fails the threshold, while a name with no leading digit gives no match and
        // false.
        this.versionPattern = Pattern.compile("\\A\\d+");
    }

    @Override
    public final boolean isEnabled() {
        boolean enabled = super.isEnabled();
        if (enabled) {
            if (Build.VERSION.SDK_INT < 29) {
                PackageInfo packageInfo = null;
                if (Build.VERSION.SDK_INT >= 26) {
                    packageInfo = WebView.getCurrentWebViewPackage();
                } else {
                    try {
                        // Before API 26 there is no public accessor, so the hidden factory is
                        // queried by reflection. Any reflection failure leaves packageInfo null,
                        // which then reports the feature as disabled.
                        packageInfo = (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException unused) {
                    }
                }
                if (packageInfo == null) {
                    return false;
                }
                // Older WebView providers need at least major version 105.
                Matcher matcher = this.versionPattern.matcher(packageInfo.versionName);
                return matcher.find()
                        && Integer.parseInt(packageInfo.versionName.substring(matcher.start(), matcher.end())) >= 105;
            }
        }
        // From API 29 on, and whenever the base check fails, the base result is returned
        // unchanged.
        return enabled;
    }

    @Override
    public final boolean isSupported() {
        if (Build.VERSION.SDK_INT >= 33) {
            return true;
        }
        return false;
    }
}
