package app.main;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

import media.cache.OfflineCache;

/**
 * Receives the result of a page check. Only the string "true" can start saving an offline archive.
 */
public final class WebArchiveCallback implements ValueCallback<String> {
  public final NavigationHistory owner;
  public final int navigationId;
  public final String expectedUrl;

  public WebArchiveCallback(
      NavigationHistory owner,
      int navigationId,
      String expectedUrl) {
    this.owner = owner;
    this.navigationId = navigationId;
    this.expectedUrl = expectedUrl;
  }

  @Override
  public void onReceiveValue(String result) {
    WebView webView = owner.webView;
    // Only archive when the page that triggered the check is still the current one.
    if (!"true".equals(result) || owner.finished || owner.isStale() || navigationId != owner.currentNavigationId
        || !expectedUrl.equals(webView.getUrl()) || !owner.isCurrent(expectedUrl)) {
      return;
    }
    // Any IO or runtime failure drops the archive attempt without reporting it.
    try {
      String cookies = CookieManager.getInstance().getCookie(expectedUrl);
      String referer = owner.referrerUrl;
      // Referrer cookies are looked up only when there is a referrer.
      String refererCookies = referer == null ? null : CookieManager.getInstance().getCookie(owner.referrerUrl);
      ArchiveRequest archive = owner.cache.prepareArchive(expectedUrl, cookies, referer, refererCookies);
      // prepareArchive may return null, and then nothing is saved.
      if (archive != null) {
        // With autoname false the archive is written to exactly this path. The navigation id is
        // passed on so completion can be matched to this navigation.
        webView.saveWebArchive(((File) archive.destination).getAbsolutePath(), false, new OfflineArchiveSaver(owner, navigationId, archive, expectedUrl));
      }
    } catch (IOException | RuntimeException ignored) {
    }
  }
}
