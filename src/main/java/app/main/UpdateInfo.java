package app.main;

/** A version-check result as BackgroundTask builds it from the gateway reply (an UpdatePrompt). */
public final class UpdateInfo extends UpdatePrompt {
    public UpdateInfo(boolean available, boolean force, int versionCode, String targetName, String notes, String updateUrl, String directDownloadUrl, boolean directDownload, String storeType) {
        super(available, force, versionCode, targetName, notes, updateUrl, directDownloadUrl, directDownload, storeType);
    }
}
