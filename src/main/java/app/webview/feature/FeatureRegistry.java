/*
 * Records every constructed registry in a static set that is never cleared.
 */
package app.webview.feature;

import java.util.HashSet;

public final class FeatureRegistry {
    public static final HashSet instances = new HashSet();

    public FeatureRegistry() {
        instances.add(this);
    }
}
