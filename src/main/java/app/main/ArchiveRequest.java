package app.main;

import java.io.File;

/**
 * A page archive being written: the page URL and cookie hash it belongs to, the pending file the
 * WebView saves into, the cache epoch it was created in, and the URL and cookie hash the user
 * first asked for.
 */
public final class ArchiveRequest {
  public final String url;
  public final String session;
  public final File pendingFile;
  public final long epoch;
  public final String entryUrl;
  public final String entrySession;

  public ArchiveRequest(String url, String session, File pendingFile, long epoch, String entryUrl, String entrySession) {
    this.url = url;
    this.session = session;
    this.pendingFile = pendingFile;
    this.epoch = epoch;
    this.entryUrl = entryUrl;
    this.entrySession = entrySession;
  }
}
