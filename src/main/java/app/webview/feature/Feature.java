/*
 * Base for named WebView features. Each instance adds itself to a shared static set when
 * constructed, and isEnabled reports whether the provider's feature list contains its key.
 * Subclasses supply isSupported and may narrow isEnabled.
 */
package app.webview.feature;

import android.os.Build;

import androidx.webkit.internal.ConditionallySupportedFeature;

import java.util.HashSet;

public abstract class Feature implements ConditionallySupportedFeature {
    public final String key;
    public final String name;
    /**
     * Every constructed Feature is added here and never removed, so instances stay reachable for
     * the life of the class.
     */
    public static final HashSet instances = new HashSet();

    public Feature(String name, String key) {
        this.name = name;
        this.key = key;
        instances.add(this);
    }

    public boolean isEnabled() {
        boolean z;
        HashSet hashSet = FeatureList.features;
        String str = this.key;
        if (hashSet.contains(str)) {
            return true;
        }
        // Debug builds also accept features flagged with the ":dev" suffix.
        if ((!"eng".equals(Build.TYPE) && !"userdebug".equals(Build.TYPE)) || !hashSet.contains(str + ":dev")) {
            z = false;
        } else {
            z = true;
        }
        if (!z) {
            return false;
        }
        return true;
    }

    public abstract boolean isSupported();

    @Override
    public String getPublicFeatureName() {
        return this.name;
    }
}
