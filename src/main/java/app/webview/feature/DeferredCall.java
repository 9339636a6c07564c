package app.webview.feature;

import media.cache.NativeResponder;

import androidx.work.impl.WorkDatabase;

import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

import shared.LongSetting;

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
                return new ResponseCallback((JsReplyProxyBoundaryInterface) this.argument);
            default:
                workDatabase = (WorkDatabase) ((NativeResponder) this.argument).payload;
                // Returns the stored id and stores the next one. A missing setting counts as 0, so
                // the first call returns 0 and stores 1.
                Long l = workDatabase.l().p("next_alarm_manager_id");
                int currentId = l != null ? (int) l.longValue() : 0;
                // Wraps to 0 after Integer.MAX_VALUE instead of overflowing to a negative id.
                int i = currentId == Integer.MAX_VALUE ? 0 : currentId + 1;
                workDatabase.l().r(new LongSetting("next_alarm_manager_id", (long) i));
                return Integer.valueOf(currentId);
        }
    }
}
