package app.main;

/**
 * The permission checks as the capability modules call them. PermissionBridge is the
 * implementation; getPermissionState is checkStatus, requestPermission and request are
 * ensureGranted.
 */
public interface PermissionHandler {
    String checkStatus(String name);

    void ensureGranted(String name, Runnable onGranted, JsonConsumer onDenied);

    default String getPermissionState(String name) {
        return checkStatus(name);
    }

    default void requestPermission(String name, Runnable onGranted, JsonConsumer onDenied) {
        ensureGranted(name, onGranted, onDenied);
    }

    default void request(String name, Runnable onGranted, JsonConsumer onDenied) {
        ensureGranted(name, onGranted, onDenied);
    }
}
