/*
 * Click handler that opens a CallbackArgument string as an external URI through MainActivity:
 * index 0 uses tag, any other index uses source.
 */
package app.main;

import android.net.Uri;
import android.view.View;

public final class LicenseBannerAction implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;
    public final CallbackArgument item;

    public LicenseBannerAction(final MainActivity activity, final CallbackArgument item, final int index) {
        this.index = index;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(final View view) {
        switch (index) {
            case 0:
                activity.openExternal(Uri.parse(item.tag));
                break;
            default:
                activity.openExternal(Uri.parse(item.source));
                break;
        }
    }
}
