package app.main;

/** Receives a licence state on the main thread; AppHostCallbacks implements it. */
public interface ConfigCallback {
    void applyLicenseState(CallbackArgument state);
}
