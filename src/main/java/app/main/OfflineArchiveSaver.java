/*
 * Finishes an offline page archive once the WebView's save callback returns. A non-null value is
 * kept only if the controller is not destroyed, its navGeneration still equals the generation
 * captured for this save, and the cookie signature for the request URL still equals the archive's
 * session. A kept archive is renamed from .pending to .mht in the cache directory and gets a .meta
 * properties file, then older archives of the same URL and session are deleted and stale entries
 * evicted. Cache work runs while holding the cache's lock, and every rejecting or failing path
 * deletes the pending file.
 */
package app.main;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import media.cache.OfflineCache;

/**
 * Receives the result of a WebView archive save and commits the pending
 * file to the offline cache while the generation and the session cookie
 * still match; otherwise the pending file is deleted.
 */
public final class OfflineArchiveSaver implements ValueCallback<Object> {
    public final OfflinePageController owner;
    public final int generation;
    public final ArchiveRequest pending;
    public final String requestUrl;

    public OfflineArchiveSaver(OfflinePageController owner, int generation, ArchiveRequest pending, String requestUrl) {
        this.owner = owner;
        this.generation = generation;
        this.pending = pending;
        this.requestUrl = requestUrl;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        OfflinePageController offlinePageController = this.owner;
        int i = this.generation;
        ArchiveRequest data = this.pending;
        String str = this.requestUrl;
        String str2 = null;
        // Comparing signatures means any cookie change for this URL between starting and finishing
        // the save drops the archive.
        if (obj != null && !offlinePageController.destroyed && i == offlinePageController.navGeneration && data.session.equals(OfflineCache.cookieSignature(CookieManager.getInstance().getCookie(str)))) {
            OfflineCache offlineCache = offlinePageController.cache;
            synchronized (offlineCache) {
                // Example: abc.pending becomes abc.mht, with metadata in abc.mht.meta, both in the
                // cache's parent directory.
                File archiveFile = new File((File) offlineCache.parent, ((File) data.pendingFile).getName().replace(".pending", ".mht"));
                File metaFile = new File((File) offlineCache.parent, archiveFile.getName() + ".meta");
                // Archives above 10 MiB are discarded.
                if (data.epoch == offlineCache.bits && ((File) data.pendingFile).length() > 0 && ((File) data.pendingFile).length() <= 10485760L) {
                    try {
                        // A false return from renameTo is turned into an IOException so the
                        // cleanup in the catch runs.
                        if (!((File) data.pendingFile).renameTo(archiveFile)) {
                            throw new IOException("Offline archive not saved");
                        }
                        Properties properties = new Properties();
                        properties.setProperty("url", (String) data.url);
                        properties.setProperty("session", (String) data.session);
                        // savedAt is the commit time in epoch milliseconds.
                        properties.setProperty("savedAt", Long.toString(System.currentTimeMillis()));
                        str2 = (String) data.entryUrl;
                        // An entry URL different from the page URL is written as given; a null or
                        // equal one instead takes the handle and kind of the first cached record
                        // with the same url and a mimeType equal to the session, and writes
                        // nothing if none has a handle.
                        if (str2 != null && !str2.equals((String) data.url)) {
                            properties.setProperty("entryUrl", (String) data.entryUrl);
                            properties.setProperty("entrySession", (String) data.entrySession);
                        } else {
                            ArrayList arrayList = offlineCache.loadEntries();
                            int size = arrayList.size();
                            int recordIndex = 0;
                            while (true) {
                                if (recordIndex >= size) {
                                    break;
                                }
                                DownloadRecord savedRecord = (DownloadRecord) arrayList.get(recordIndex);
                                recordIndex++;
                                if (savedRecord.url.equals(data.url) && savedRecord.mimeType.equals(data.session) && (str2 = savedRecord.handle) != null) {
                                    properties.setProperty("entryUrl", str2);
                                    properties.setProperty("entrySession", savedRecord.kind);
                                    break;
                                }
                            }
                        }
                        // Written after the rename, so a failed write removes the new archive too.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(metaFile)) {
                            properties.store(fileOutputStream, (String) null);
                        }
                        // Older archives of the same page and session are replaced.
                        ArrayList arrayList2 = offlineCache.loadEntries();
                        int size2 = arrayList2.size();
                        int olderIndex = 0;
                        while (olderIndex < size2) {
                            DownloadRecord olderRecord = (DownloadRecord) arrayList2.get(olderIndex);
                            olderIndex++;
                            if (!olderRecord.file.equals(archiveFile) && olderRecord.url.equals(data.url) && olderRecord.mimeType.equals(data.session)) {
                                OfflineCache.deleteEntryFiles(olderRecord);
                            }
                        }
                        offlineCache.evictStaleEntries();
                        archiveFile.isFile();
                        return;
                    } catch (IOException saveError) {
                        ((File) data.pendingFile).delete();
                        archiveFile.delete();
                        metaFile.delete();
                        return;
                    }
                }
                ((File) data.pendingFile).delete();
                return;
            }
        }
        ((File) data.pendingFile).delete();
    }
}
