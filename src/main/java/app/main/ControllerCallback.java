package app.main;

/** The controller's web-message listener and event emitter, under the name the controller uses. */
public final class ControllerCallback extends WebRequestForwarder {
    public ControllerCallback(AppNativeController controller) {
        super(controller);
    }
}
