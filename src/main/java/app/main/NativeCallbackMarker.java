package app.main;

/**
 * Declares no methods, so implementing it adds no behaviour to a type.
 */
public interface NativeCallbackMarker {
}
