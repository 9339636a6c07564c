/*
 * Reports each finger-down touch on the view to the native controller as a user gesture. It
 * returns false so the view still receives and handles the event as usual.
 */
package app.main;

import android.view.MotionEvent;
import android.view.View;

public final class UserGestureTouchListener implements View.OnTouchListener {

    public final MainActivity activity;

    public UserGestureTouchListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            mainActivity.nativeController.markUserGesture();
        }
        return false;
    }
}
