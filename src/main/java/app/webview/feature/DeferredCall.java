/*
 * A Callable whose work depends on type. Type 0 wraps a JavaScript reply boundary object in its
 * androidx proxy. Any other type treats the argument as a WorkDatabase and hands out the next
 * alarm-manager id from a stored counter.
 */
package app.webview.feature;

import androidx.webkit.internal.JavaScriptReplyProxyImpl;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.Preference;

import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class DeferredCall implements Callable {
    public final int type;
    public final Object argument;

    public DeferredCall(int i, Object obj) {
        this.type = i;
        this.argument = obj;
    }

    @Override
    public final Object call() {
        WorkDatabase workDatabase;
        switch (this.type) {
            case 0:
                return new JavaScriptReplyProxyImpl((JsReplyProxyBoundaryInterface) this.argument);
            default:
                workDatabase = (WorkDatabase) this.argument;
                Long l = workDatabase.preferenceDao().getLongValue("next_alarm_manager_id");
                int currentId = l != null ? (int) l.longValue() : 0;
                // A missing preference counts as 0, so the first call returns 0 and stores 1; at
                // Integer.MAX_VALUE the stored value wraps to 0 instead of overflowing.
                int i = currentId == Integer.MAX_VALUE ? 0 : currentId + 1;
                workDatabase.preferenceDao().insertPreference(new Preference("next_alarm_manager_id", (long) i));
                return Integer.valueOf(currentId);
        }
    }
}
