/*
 * Receives the string result of a page check. If it is "true" and the same navigation is still
 * showing, the page is saved as a web archive into a new offline cache entry. OfflineArchiveSaver
 * then finishes the save with the same navigation id and entry.
 */
package app.main;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

import media.cache.OfflineCache;

public final class WebArchiveCallback implements ValueCallback<String> {
  public final OfflinePageController owner;
  public final int navigationId;
  public final String expectedUrl;

  public WebArchiveCallback(
      OfflinePageController owner,
      int navigationId,
      String expectedUrl) {
    this.owner = owner;
    this.navigationId = navigationId;
    this.expectedUrl = expectedUrl;
  }

  @Override
  public void onReceiveValue(String result) {
    WebView webView = owner.mainView;
    // Only archive when the page that triggered the check is still the current one.
    if (!"true".equals(result) || owner.destroyed || owner.isStale() || navigationId != owner.navGeneration
        || !expectedUrl.equals(webView.getUrl()) || !owner.isCurrent(expectedUrl)) {
      return;
    }
    // I/O and runtime failures end the attempt quietly, and no archive is written.
    try {
      String cookies = CookieManager.getInstance().getCookie(expectedUrl);
      String referer = owner.lastRequestedUrl;
      // Cookies for both the page and the last requested URL are passed along with the entry.
      String refererCookies = referer == null ? null : CookieManager.getInstance().getCookie(referer);
      ArchiveRequest archive = owner.cache.createEntry(expectedUrl, cookies, referer, refererCookies);
      // When createEntry returns null, nothing is saved.
      if (archive != null) {
        webView.saveWebArchive(archive.pendingFile.getAbsolutePath(), false, (ValueCallback) new OfflineArchiveSaver(owner, navigationId, archive, expectedUrl));
      }
    } catch (IOException | RuntimeException ignored) {
    }
  }
}
