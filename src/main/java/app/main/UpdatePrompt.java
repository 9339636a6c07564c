package app.main;

/**
 * One app-version check result (prefs appbuilder_update_v1). Callers read the flag, the code and
 * the notes under two names each, so both are kept.
 */
public class UpdatePrompt {
    public final boolean available;
    public final boolean force;
    public final boolean mandatory;
    public final int versionCode;
    public final int version;
    public final Object targetName;
    public final Object notes;
    public final Object releaseNotes;
    public final Object updateUrl;
    public final Object directDownloadUrl;
    public final boolean directDownload;
    public final Object storeType;

    public UpdatePrompt(boolean available, boolean force, int versionCode, String targetName, String notes, String updateUrl, String directDownloadUrl, boolean directDownload, String storeType) {
        this.available = available;
        this.force = force;
        this.mandatory = force;
        this.versionCode = versionCode;
        this.version = versionCode;
        this.targetName = targetName == null ? "" : targetName;
        this.notes = notes == null ? "" : notes;
        this.releaseNotes = this.notes;
        this.updateUrl = updateUrl == null ? "" : updateUrl;
        this.directDownloadUrl = directDownloadUrl == null ? "" : directDownloadUrl;
        this.directDownload = directDownload;
        this.storeType = storeType == null ? "direct" : storeType;
    }

    /** The link an update opens: the direct download when the server asks for one, else the update page. */
    public String resolveUrl() {
        String direct = ((String) directDownloadUrl).trim();
        if (directDownload && !direct.isEmpty()) return direct;
        return ((String) updateUrl).trim();
    }

    public String getStoreUrl() {
        return ((String) updateUrl).trim();
    }
}
