package app.main;

/**
 * The responder as the capability modules name it. PluginResultHandler is its implementation.
 */
public interface NativeResponder extends JsonConsumer {
}
