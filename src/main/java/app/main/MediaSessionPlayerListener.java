package app.main;

/**
 * Every callback does nothing once the service is destroyed.
 */
public final class MediaSessionPlayerListener implements b3.n0_2 {
    public final AppMediaSessionService service;

    public MediaSessionPlayerListener(AppMediaSessionService service) {
        this.service = service;
    }

    @Override public void F(boolean playing) { if (!service.destroyed) service.refreshState(); }
    @Override public void i(int value) { if (!service.destroyed) service.refreshState(); }
    /**
     * State 3 resets itemIndex, the retry count used by m(), so a later error gets a fresh three
     * retries.
     */
    @Override public void s(int state) { if (!service.destroyed) { if (state == 3) service.itemIndex = 0; service.refreshState(); } }
    @Override public void w(boolean ready) { if (!service.destroyed) service.refreshState(); }
    @Override public void D(b3.b0_2 item, int reason) { if (!service.destroyed) { service.updateMetadata(); service.refreshState(); } }
    @Override public void t(int reason, b3.o0_2 oldPosition, b3.o0_2 newPosition) { if (!service.destroyed) service.refreshState(); }

    @Override
    public void m(b3.k0_2 exception) {
        AppMediaSessionService svc = service;
        // In web mode an error changes no state at all.
        if (svc.destroyed || svc.webMode) return;
        int code = exception.O;
        // Retry these error codes up to three times with a doubling delay
        if ((code == 2001 || code == 2002 || code == 2004) && svc.itemIndex < 3
            && svc.queue != null && svc.queue.o() > 0) {
            String detail = exception.a();
            // The session version and the ready flag are captured now and handed to
            // DelayedPrepare.
            long version = svc.sessionVersion;
            boolean ready = svc.queue.I();
            int retry = svc.itemIndex;
            svc.itemIndex = retry + 1;
            svc.reconnecting = true;
            svc.state = "reconnecting";
            svc.error = detail;
            svc.updatePlaybackState();
            // The delay is 1000 << retry: 1 s, 2 s, then 4 s. After that itemIndex is 3, and the
            // next error takes the error branch.
            svc.mainHandler.postDelayed(new DelayedPrepare(svc, version, ready), 1000L << retry);
        } else {
            svc.reconnecting = false;
            svc.state = "error";
            svc.error = exception.a();
            svc.updatePlaybackState();
        }
    }
}
