package app.main;

public abstract class ControllerHolder {

    /**
     * Held weakly so the controller can still be collected, which means get may return null.
     */
    public static java.lang.ref.WeakReference instance = new java.lang.ref.WeakReference(null);

    // Clears the reference only if it still points at the given controller.
    public static synchronized void release(app.main.AppNativeController controller) {
        if (instance.get() == controller) {
            instance.clear();
        }
    }
}
