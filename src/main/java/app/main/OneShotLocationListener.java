/*
 * Forwards the first location fix as a success response, then unregisters itself from the location
 * manager.
 */
package app.main;

public final class OneShotLocationListener implements android.location.LocationListener {
    /**
     * One-element array supplied by the creator, so the creator sees the flag change; once it is
     * true, this listener reports nothing more.
     */
    public final boolean[] fired;

    public final android.location.LocationManager locationManager;
    public final app.main.NativeResponder callback;
    public OneShotLocationListener(boolean[] fired, android.location.LocationManager locationManager, app.main.NativeResponder callback) {
        this.fired = fired;
        this.locationManager = locationManager;
        this.callback = callback;
    }
    @Override
    public final void onLocationChanged(android.location.Location loc) {
        // Only the first fix is reported; later updates are ignored.
        if (fired[0]) {
            return;
        }
        fired[0] = true;
        // Stops further updates after the first fix.
        locationManager.removeUpdates(this);
        org.json.JSONObject result = app.bridge.NativeResponse.success(AudioLocationHandler.locationToJson(loc));
        callback.onResult(result);
    }
}
