/*
 * Hosts the app's single WebView and wires everything around it. On creation it sets up the splash
 * appearance and collects an allowlist of hosts: the asset domain, the home host, external-link
 * allowlist entries and deep-link hosts. It then builds the asset loaders, WebView settings and
 * clients, the offline page controller, the native bridge, analytics, licence and update checkers
 * and store billing, and finally starts the first navigation. Every page load goes through
 * loadPage, which checks scheme, host and connectivity before loading, while handleExternalUri and
 * handleDeepLink decide whether a link stays in the WebView, goes to another app or is dropped. A
 * finished page passes markContentShown and render checks tied to navigationId, then receives a
 * billing shim and the native SDK. The lifecycle methods pause, resume and release the WebView,
 * the offline controller's network callback, analytics sessions and background executors.
 */
package app.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.spotyfa.app.R;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity
{
	/**
	 * Zero, used here both as the visible state passed to setVisibility and as a plain zero
	 * default.
	 */
	public static final int NONE = 0;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Hosts the WebView may load, added in onCreate from the asset domain, the comma-separated
	 * host list, the home host, the external-link allowlist and the deep-link policy;
	 * isAllowedHost and buildAllowedOrigins read it.
	 */
	public final HashSet allowedHosts = new HashSet();
	public LicenseManager billingBridge;
	public StoreBillingEngineImpl billingEngine;
	public ExperienceConfig externalLinksConfig;
	public DeepLinkPolicy deepLinkRouter;
	public LicenseManager configSyncer;
	/**
	 * A main-handler callback that cancelPendingTimers removes and clears.
	 */
	public ActivityTask pendingTimeout;
	/**
	 * Set while the cache migration page built in startInitialNavigation is loading; cleared again
	 * if loading that page throws.
	 */
	public boolean isMigrationPending;
	public Runnable pendingRunnable;
	public WebCacheSync pageTimer;
	public AnalyticsTracker analytics;
	public WebBundleLoader webBundleManager;
	/**
	 * Set while an external-link dialog is up, so handleExternalUri never stacks a second one.
	 */
	public boolean isDialogShowing;
	public boolean isStopped;
	/**
	 * Once true, contentVisible stops showing the splash; markContentShown and tryOfflineFallback
	 * set it.
	 */
	public boolean isContentShown;
	public boolean isReleased;
	public boolean keepWebViewRunning;
	public BillingState storeConfig;
	public int migrationBundleVersion;
	/**
	 * Set when a load is abandoned (offline fallback or load error), so markContentShown refuses
	 * to reveal the page and the render checks stop.
	 */
	public boolean isNavigationBlocked;
	public AppNativeController nativeController;
	public SplashAppearance splashConfig;
	/**
	 * Counter for navigations; render checks carry the value they started with and do nothing once
	 * it has moved on, so callbacks from an older load are ignored.
	 */
	public int navigationId;
	public TextView errorTitle;
	public AppWebChromeHost webChromeHost;
	public ProgressBar pageProgress;
	public support.PreferencesHolder updateChecker;
	public OfflinePageController webViewController;
	public int pendingCount;
	public TextView loadingMessage;
	public ImageView splashLogo;
	public Button retryButton;
	public Button supportButton;
	public View errorPanel;
	public TextView errorText;
	public ImageView splashImage;
	public boolean isMigrationStarted;
	public TextView splashAppName;
	public View splashView;
	/**
	 * Serves "/assets/" on the asset domain from the APK's assets.
	 */
	public WebViewAssetLoader webBundleRouter;
	public WebView webView;
	/**
	 * Serves the home domain from the web bundle; built only for a first-party origin, and
	 * isAppPage returns false while it is null.
	 */
	public WebViewAssetLoader webBundleRouterFull;
	public boolean pendingFlag;
	/** Set once a navigation's render check has started; onPageStarted clears it. */
	public boolean renderCheckStarted;
	/** The main-frame HTTP error status of the current load, or 0. */
	public int httpStatus;
	public final ActivityResultLauncher activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new AppHostCallbacks(this));
	/**
	 * Host plus normalized path of the last page view that was queued, so the same page is not
	 * reported twice in a row.
	 */
	public String lastPageView = "";

	/**
	 * Recognises the redirect target of the migration page: only https on the home host with
	 * exactly this path, so query parameters such as "?ok=1" do not affect the match.
	 */
	public static boolean isMigrationUri(Uri uri)
	{
		Uri homeUri = Uri.parse("https://musicapp.example");
		return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && homeUri.getHost() != null && homeUri.getHost().equalsIgnoreCase(uri.getHost()) && "/__appbuilder_bundle_migration".equals(uri.getPath());
	}

	public static boolean isSameHomePage(String url)
	{
		if (url != null && !url.isEmpty())
		{
			Uri homeUri = Uri.parse("https://musicapp.example");
			Uri pageUri = Uri.parse(url);
			if (homeUri.getHost() == null || pageUri.getHost() == null)
			{
				return false;
			}
			if (IDN.toASCII(homeUri.getHost().toLowerCase(Locale.ROOT)).equals(IDN.toASCII(pageUri.getHost().toLowerCase(Locale.ROOT))))
			{
				return normalizePath(homeUri.getPath()).equals(normalizePath(pageUri.getPath()));
			}
			return false;
		}
		return false;
	}

	/**
	 * An empty or null path becomes "/", and one trailing slash is dropped unless the path is just
	 * "/". For example, "/tv/radio/" becomes "/tv/radio", while "/a//" only loses its last slash.
	 */
	public static String normalizePath(String path)
	{
		if (path == null || path.isEmpty())
		{
			return "/";
		}
		return (path.length() <= 1 || !path.endsWith("/")) ? path : path.substring(0, path.length() - 1);
	}

	/**
	 * Reports a page view only for https pages on allowed hosts, keyed by punycode host plus
	 * normalized path. lastPageView is updated only when the tracker answers queued=true, so an
	 * event that was not queued can be sent again on the next visit. Errors are swallowed.
	 */
	public static void recordPageView(MainActivity activity, String uri)
	{
		if (activity.analytics != null && uri != null && !uri.trim().isEmpty())
		{
			Uri pageUri = Uri.parse(uri.trim());
			if ("https".equalsIgnoreCase(pageUri.getScheme()) && activity.isAllowedHost(pageUri.getHost()))
			{
				String host = pageUri.getHost() == null ? "" : IDN.toASCII(pageUri.getHost().toLowerCase(Locale.ROOT));
				String path = normalizePath(pageUri.getPath());
				String strBuild = host + path;
				if (strBuild.equals(activity.lastPageView))
				{
					return;
				}
				try
				{
					if (activity.analytics.track("page_view", new JSONObject().put("host", host).put("path", path).put("source", "webview")).optBoolean("queued", false))
					{
						activity.lastPageView = strBuild;
					}
				}
				catch (Exception unused)
				{
				}
			}
		}
	}

	/**
	 * Rebuilds the last update check result from the same preferences file the update checker is
	 * given in onCreate. It returns null when there is no checker or when no result has ever been
	 * stored, since "update_available" is the marker key. Every other field falls back to a
	 * default.
	 */
	public final UpdatePrompt currentUpdateInfo()
	{
		if (this.updateChecker == null)
		{
			return null;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("appbuilder_update_v1", 0);
		if (!sharedPreferences.contains("update_available"))
		{
			return null;
		}
		return new UpdatePrompt(sharedPreferences.getBoolean("update_available", false), sharedPreferences.getBoolean("force", false), sharedPreferences.getInt("target_code", 0), sharedPreferences.getString("target_name", ""), sharedPreferences.getString("notes", ""), sharedPreferences.getString("url", ""), sharedPreferences.getString("direct_url", ""), sharedPreferences.getBoolean("direct_download", false), sharedPreferences.getString("store_type", "direct"));
	}

	/**
	 * Returns true when the link was dealt with here and the WebView must not load it, and false
	 * to let the WebView load it. A null URI is simply dropped. The checks run in order: fixed
	 * schemes, the deep-link policy, non-web schemes, allowed hosts, the external-link allowlist,
	 * then the configured mode.
	 */
	public final boolean handleExternalUri(Uri uri)
	{
		if (uri == null)
		{
			return true;
		}
		String lowerCase = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		if ("tel".equals(lowerCase) || "mailto".equals(lowerCase) || "sms".equals(lowerCase) || "market".equals(lowerCase) || "bazaar".equals(lowerCase) || "myket".equals(lowerCase))
		{
			openExternal(uri);
			return true;
		}
		boolean z = "http".equals(lowerCase) || "https".equals(lowerCase);
		// The policy runs before the http/https check, so it can block or consume any scheme
		// except the six handed straight to the system above.
		DeepLinkMatch resolvedMatch = this.deepLinkRouter == null ? null : this.deepLinkRouter.resolve(uri, "WebViewClick");
		if (resolvedMatch != null)
		{
			if (resolvedMatch.blocked)
			{
				return false;
			}
			if (resolvedMatch.allowed && (resolvedMatch.external || "browser".equals(resolvedMatch.target)))
			{
				openExternal(uri);
				return true;
			}
			if (resolvedMatch.consumed)
			{
				return true;
			}
		}
		if (!z)
		{
			openExternal(uri);
			return true;
		}
		// Allowed hosts load inside the WebView whatever the external-link mode is.
		String host = uri.getHost();
		if (isAllowedHost(host))
		{
			return false;
		}
		// Allowlist entries also match subdomains, and the leading dot in the check is required.
		// With the entry "example.org", the host "cdn.example.org" matches but "badexample.org"
		// does not.
		if (this.externalLinksConfig != null && host != null && !host.isEmpty())
		{
			// a host that cannot be converted skips the allowlist check
			String punycodeHost = null;
			try
			{
				punycodeHost = IDN.toASCII(host.toLowerCase(Locale.ROOT));
			}
			catch (Exception unused)
			{
			}
			if (punycodeHost != null)
			{
				JSONObject externalLinksJson = this.externalLinksConfig.json.optJSONObject("externalLinks");
				if (externalLinksJson == null)
				{
					externalLinksJson = new JSONObject();
				}
				JSONArray allowlistJson = externalLinksJson.optJSONArray("allowlist");
				if (allowlistJson != null)
				{
					for (int i = 0; i < allowlistJson.length(); i++)
					{
						String allowlistHost = ExperienceConfig.normalizeHost(allowlistJson.optString(i, ""));
						if (!allowlistHost.isEmpty() && (punycodeHost.equals(allowlistHost) || punycodeHost.endsWith("." + allowlistHost)))
						{
							return false;
						}
					}
				}
			}
		}
		String string = "ask";
		if (this.externalLinksConfig != null)
		{
			JSONObject jSONObjectOptJSONObject2 = this.externalLinksConfig.json.optJSONObject("externalLinks");
			if (jSONObjectOptJSONObject2 == null)
			{
				jSONObjectOptJSONObject2 = new JSONObject();
			}
			// Any mode other than the four known values is treated as "ask". "system" and
			// "allowlist" both end in openExternal below, because allowlisted hosts have already
			// returned false.
			String strTrim = jSONObjectOptJSONObject2.optString("mode", "ask").trim().toLowerCase(Locale.ROOT);
			string = ("webview".equals(strTrim) || "system".equals(strTrim) || "ask".equals(strTrim) || "allowlist".equals(strTrim)) ? strTrim : "ask";
		}
		if ("webview".equals(string))
		{
			return false;
		}
		// In ask mode the method returns true even when no dialog is shown (activity finishing or
		// a dialog already open), so the link is dropped in that case.
		if ("ask".equals(string))
		{
			if (!isFinishing() && !this.isDialogShowing)
			{
				this.isDialogShowing = true;
				new AlertDialog.Builder(this).setTitle(R.string.external_link_title).setMessage(getString(R.string.external_link_message, uri.getHost() == null ? uri.toString() : uri.getHost())).setPositiveButton(R.string.external_link_in_app, new ExternalLinkDialogListener(this, uri, 0)).setNegativeButton(R.string.external_link_browser, new ExternalLinkDialogListener(this, uri, 1)).setOnDismissListener(new ActivityDismissListener(this)).show();
			}
		}
		else
		{
			openExternal(uri);
		}
		return true;
	}

	/**
	 * Null gives false. Otherwise the host is lower-cased and converted to punycode, and each
	 * stored entry is tested by HostFilter against that form.
	 */
	public final boolean isAllowedHost(String host)
	{
		return host != null && this.allowedHosts.stream().anyMatch(new HostFilter(NONE, IDN.toASCII(host.toLowerCase(Locale.ROOT))));
	}

	/**
	 * True only while the first-party router exists and the host equals the home host
	 * (case-insensitive), with the path in a fixed set of shell paths. The scheme is not checked.
	 * For example, "/tv/radio/x" matches and "/tv/radios" does not.
	 */
	public final boolean isAppPage(Uri uri)
	{
		Uri homeUri = Uri.parse("https://musicapp.example");
		if (uri != null && this.webBundleRouterFull != null && homeUri.getHost() != null && homeUri.getHost().equalsIgnoreCase(uri.getHost()))
		{
			String path = uri.getPath();
			if (path == null)
			{
				return false;
			}
			return "/".equals(path) || "/index.html".equals(path) || "/app.html".equals(path) || path.startsWith("/spotyfa/") || path.equals("/tv/radio") || path.startsWith("/tv/radio/");
		}
		return false;
	}

	/**
	 * Counts as online only when the active network has internet capability and is validated, so a
	 * connected but unvalidated network is reported as offline.
	 */
	public final boolean isOnline()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return false;
		}
		Network activeNetwork = connectivityManager.getActiveNetwork();
		if (activeNetwork == null)
		{
			return false;
		}
		NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
		return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}

	public final void loadHome()
	{
		loadPage("https://musicapp.example");
	}

	/**
	 * Runs the bundle cache migration at most once per activity instance, and only for a
	 * first-party origin under this exact package name. Otherwise a deep link from the launch
	 * intent takes priority, then the home page or the bundled index page.
	 */
	public final void startInitialNavigation()
	{
		if (!this.isMigrationStarted && this.webBundleManager != null && this.webBundleManager.isFirstPartyOrigin() && "com.example.musicapp".equals(getPackageName()))
		{
			// The version from the in-memory manifest is overridden by manifest.json in the active
			// bundle directory when that file can be read; a read failure keeps the earlier value.
			int activeBundleVersion = this.webBundleManager.manifest == null ? NONE : this.webBundleManager.manifest.optInt("bundleVersion", NONE);
			File file = this.webBundleManager.activeBundleDir;
			if (file != null)
			{
				try
				{
					activeBundleVersion = OtaBundleUpdater.readJsonFile(new File(file, "manifest.json")).getInt("bundleVersion");
				}
				catch (Exception unused)
				{
				}
			}
			// Migration runs only when the active version is positive and above the version stored
			// in the migration preferences, for example bundle 12 against a stored 11. This method
			// does not update the stored value.
			if (activeBundleVersion > 0 && activeBundleVersion > getSharedPreferences("appbuilder_first_party_cache_migration", NONE).getInt("bundleVersion", NONE))
			{
				this.isMigrationStarted = true;
				this.isMigrationPending = true;
				this.migrationBundleVersion = activeBundleVersion;
				// page that clears the old PWA caches and then redirects to the migration URL
				String str = "https://" + Uri.parse("https://musicapp.example").getHost() + "/__appbuilder_bundle_migration";
				// The page deletes caches whose names start with the app's PWA prefix, then
				// redirects to the migration URL with ok=1, or with ok=0 on failure or after 5
				// seconds. The done flag ensures only the first of these results redirects.
				String str2 = "<!doctype html><html><head><meta charset='utf-8'></head><body><script>(function(){var done=false;var target=" + JSONObject.quote(str) + ";function finish(ok){if(done)return;done=true;location.replace(target+'?ok='+(ok?'1':'0'));}setTimeout(function(){finish(false);},5000);Promise.resolve().then(async function(){if(window.caches){var names=await caches.keys();await Promise.all(names.filter(function(name){return name.indexOf('musicapp-pwa-')===0;}).map(function(name){return caches.delete(name);}));}}).then(function(){finish(true);},function(){finish(false);});})();</script></body></html>";
				try
				{
					// The migration page is given the home origin as its base URL, so the caches
					// it clears belong to the home origin.
					this.webView.loadDataWithBaseURL(str, str2, "text/html", "UTF-8", null);
					return;
				}
				catch (RuntimeException unused2)
				{
					// If the migration page cannot be loaded, the normal first navigation below
					// still runs.
					this.isMigrationPending = false;
				}
			}
		}
		// handleDeepLink returns true once it has dealt with the launch link, including a
		// duplicate it ignored, so the home page is loaded only when there was no usable link.
		if (!handleDeepLink(getIntent(), true))
		{
			if (this.webBundleManager == null || this.webBundleManager.manifest == null)
			{
				loadHome();
				return;
			}
			if (this.webBundleManager.isFirstPartyOrigin())
			{
				loadHome();
				return;
			}
			loadPage("https://appassets.androidplatform.net/assets/web-bundle/index.html");
		}
	}

	/**
	 * Does nothing after the activity is stopped or released. A null URL parses as an empty URI,
	 * which fails the https check and shows the invalid-home error.
	 */
	public final void loadPage(String url)
	{
		if (this.isStopped || this.isReleased)
		{
			return;
		}
		Uri uri = Uri.parse(url == null ? "" : url);
		if (!"https".equalsIgnoreCase(uri.getScheme()) || !isAllowedHost(uri.getHost()))
		{
			showError(getString(R.string.invalid_home));
			return;
		}
		boolean deviceOnline = isOnline();
		boolean targetIsAppPage = isAppPage(uri);
		// Offline, a page outside the app shell is first offered to the offline controller. If the
		// controller has an offline page but did not take this URL, a toast is shown and the
		// current page stays. App shell pages always go on to load.
		if (!deviceOnline && !targetIsAppPage && tryOfflineFallback(uri.toString()))
		{
			return;
		}
		if (!deviceOnline && !targetIsAppPage && this.webViewController.hasOfflinePage())
		{
			Toast.makeText(this, R.string.offline_page_not_saved, Toast.LENGTH_SHORT).show();
			return;
		}
		// Resets the offline controller before every accepted load. Only pages outside the app
		// shell are recorded as its pendingUrl.
		this.webViewController.reset();
		this.webViewController.clearPending();
		if (!targetIsAppPage)
		{
			OfflinePageController pageController = this.webViewController;
			String pageUrl = uri.toString();
			pageController.clearPending();
			pageController.pendingUrl = pageUrl;
		}
		// The cache mode is set again on each load, because connectivity can change between loads.
		applyCacheMode(deviceOnline);
		contentVisible();
		errorPanel.setVisibility(8);
		this.isNavigationBlocked = false;
		webView.loadUrl(uri.toString());
	}

	public final HashSet buildAllowedOrigins()
	{
		HashSet hashSet = new HashSet();
		Iterator it = this.allowedHosts.iterator();
		while (it.hasNext())
		{
			String str = (String) it.next();
			if (str != null && !str.isEmpty())
			{
				hashSet.add("https://" + str);
			}
		}
		return hashSet;
	}

	/**
	 * Hands the URI to whichever app handles ACTION_VIEW; when none does, the error panel is shown
	 * instead.
	 */
	public final void openExternal(Uri uri)
	{
		try
		{
			startActivity(new Intent("android.intent.action.VIEW", uri));
		}
		catch (ActivityNotFoundException unused)
		{
			showError(getString(R.string.no_handler));
		}
	}

	/**
	 * An empty resolved URL shows an error and stops there. A forced update reopens the blocking
	 * dialog after launching the URL, so the user cannot continue without updating.
	 */
	public final void applyUpdate(UpdatePrompt updateInfo)
	{
		String strResolveUrl = updateInfo.resolveUrl();
		if (strResolveUrl.isEmpty())
		{
			showError(getString(R.string.update_no_url));
			return;
		}
		openExternal(Uri.parse(strResolveUrl));
		if (updateInfo.force)
		{
			showUpdateDialog(updateInfo);
		}
	}

	/**
	 * While a styled splash is pending, the WebView is INVISIBLE (4) rather than GONE, so it keeps
	 * its layout while the splash covers it. Otherwise the splash is GONE and the WebView visible.
	 */
	public final void contentVisible()
	{
		boolean z = this.splashConfig != null && this.splashConfig.hasStyle && !this.isContentShown;
		splashView.setVisibility(z ? NONE : 8);
		webView.setVisibility(z ? 4 : NONE);
	}

	/**
	 * Acts only on intents carrying the push flag, and removes the flag so the same intent is not
	 * handled twice. Callers run this before handleDeepLink because it replaces the intent data
	 * with the notification's action URL, or null when that URL is empty.
	 */
	public final void handlePushIntent(Intent intent)
	{
		if (intent != null && intent.getBooleanExtra("inotify_from_push", false))
		{
			intent.removeExtra("inotify_from_push");
			String stringExtra = intent.getStringExtra("appbuilder_push_provider");
			if (stringExtra != null)
			{
				String stringExtra2 = intent.getStringExtra("appbuilder_push_message_id");
				// The controller instance is read under the holder's class lock, and the opened
				// event is emitted only when the web side is allowed the notifications capability.
				synchronized (ControllerHolder.class)
				{
					AppNativeController controller = (AppNativeController) ControllerHolder.instance.get();
					if (controller != null && controller.allowsWebCapability("notifications"))
					{
						try
						{
							controller.emit("notificationOpened", new JSONObject().put("provider", stringExtra).put("messageId", stringExtra2 == null ? "" : stringExtra2));
						}
						catch (Exception e)
						{
							Log.w("AppPush", "Notification metadata event could not be emitted.");
						}
					}
				}
				String actionUrl = app.bridge.ProviderParser.parseUrl(intent.getStringExtra("appbuilder_push_action_url"));
				intent.setData(actionUrl.isEmpty() ? null : Uri.parse(actionUrl));
			}
			long longExtra = intent.getLongExtra("inotify_instance_id", 0L);
			// A positive instance id records both an open and a click for the same notification.
			if (longExtra > 0)
			{
				PushStatsReporter.recordEvent(this, longExtra, "Opened");
				PushStatsReporter.recordEvent(this, longExtra, "Clicked");
			}
		}
	}

	/**
	 * Replaces the page area with the error panel: it stops the offline controller and timers,
	 * hides splash, WebView, error title and support button, and sets the retry label back to its
	 * default.
	 */
	public final void showError(String message)
	{
		if (this.webViewController != null)
		{
			this.webViewController.reset();
		}
		cancelPendingTimers();
		splashView.setVisibility(8);
		webView.setVisibility(8);
		errorTitle.setVisibility(8);
		retryButton.setText(R.string.retry);
		supportButton.setVisibility(8);
		errorText.setText(message);
		errorPanel.setVisibility(NONE);
	}

	/** The forced-update dialog, as the licence and update callbacks call it. */
	public final void showForcedUpdate(UpdatePrompt updateInfo)
	{
		showUpdateDialog(updateInfo);
	}
	/**
	 * Not cancelable and offers a single action, so the dialog stays until the update action is
	 * taken.
	 */
	public final void showUpdateDialog(UpdatePrompt updateInfo)
	{
		new AlertDialog.Builder(this).setTitle(R.string.update_title_force).setMessage(buildUpdateMessage(updateInfo, true)).setCancelable(false).setPositiveButton(R.string.update_action, new PromptClickListener(this, updateInfo, NONE)).show();
	}

	/**
	 * When the offline controller takes over the URL, the pending WebView load is abandoned.
	 * navigationId is advanced so outstanding render checks ignore their results,
	 * isNavigationBlocked stops any later reveal, and isContentShown keeps the splash from
	 * returning.
	 */
	public final boolean tryOfflineFallback(String urlStr)
	{
		if (!this.isStopped && !this.isReleased && this.webViewController.blockNavigation(urlStr))
		{
			this.navigationId++;
			cancelPendingTimers();
			this.isNavigationBlocked = true;
			webView.stopLoading();
			this.isContentShown = true;
			splashView.setVisibility(8);
			errorPanel.setVisibility(8);
			pageProgress.setVisibility(8);
			return true;
		}
		return false;
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Each ACTION_DOWN is reported to the native controller before normal dispatch, so a
		// gesture is recorded even when a child view consumes the event.
		if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN && this.nativeController != null)
		{
			this.nativeController.markUserGesture();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (this.nativeController != null)
		{
			// Passes only the night-mode bit of uiMode, so the native controller gets true for
			// dark theme.
			this.nativeController.onThemeChanged((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Crash reports: installed once per process, handing on to the handler that was there before.
		Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check keeps a recreated activity from wrapping a second crash handler
		// around the first.
		if (!(previousHandler instanceof CrashReportHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(getApplicationContext(), previousHandler));
		}
		applyWindowStyle();
		setContentView(R.layout.activity_main);
		this.webView = (WebView)findViewById(R.id.web_view);
		this.splashView = findViewById(R.id.splash);
		this.splashImage = (ImageView)findViewById(R.id.splash_image);
		splashLogo = (ImageView)findViewById(R.id.splash_logo);
		splashAppName = (TextView)findViewById(R.id.splash_app_name);
		errorPanel = findViewById(R.id.error_panel);
		errorTitle = (TextView)findViewById(R.id.error_title);
		loadingMessage = (TextView)findViewById(R.id.loading_message);
		pageProgress = (ProgressBar)findViewById(R.id.page_progress);
		errorText = (TextView)findViewById(R.id.error_text);
		retryButton = (Button)findViewById(R.id.retry_button);
		supportButton = (Button)findViewById(R.id.support_button);
		// The splash style is a fixed value; the switch keeps any known style and maps anything
		// else to "image-logo".
		String splashStyle = "logo".toLowerCase(Locale.ROOT);
		switch (splashStyle)
		{
			case "logo-name":
			case "image-logo":
			case "logo":
			case "none":
			case "color":
			case "image":
				break;
			default:
				splashStyle = "image-logo";
				break;
		}
		this.splashConfig = new SplashAppearance(splashStyle);
		this.splashView.setBackgroundColor(Color.parseColor(this.splashConfig.backgroundColor));
		this.splashImage.setVisibility(this.splashConfig.usesImage ? NONE : 8);
		splashLogo.setVisibility(this.splashConfig.showsLogo ? NONE : 8);
		splashAppName.setVisibility(this.splashConfig.showsName ? NONE : 8);
		SplashAppearance appearance = this.splashConfig;
		String str = appearance.backgroundColor;
		// -1 is opaque white, the default text colour; the check below can only switch it to the
		// dark colour.
		int i = -1;
		if (!appearance.usesImage)
		{
			// dark text on light backgrounds, by relative luminance
			int redChannel = Integer.parseInt(str.substring(1, 3), 16);
			int greenChannel = Integer.parseInt(str.substring(3, 5), 16);
			int blueChannel = Integer.parseInt(str.substring(5, 7), 16);
			// Weights the linearized channels by the standard Rec. 709 luminance coefficients and
			// compares the sum with the 0.179 threshold.
			double red = SplashAppearance.linearizeChannel(redChannel) * 0.2126;
			double redGreen = SplashAppearance.linearizeChannel(greenChannel) * 0.7152 + red;
			if (SplashAppearance.linearizeChannel(blueChannel) * 0.0722 + redGreen > 0.179)
			{
				i = -15658216;
			}
		}
		splashAppName.setTextColor(i);
		this.loadingMessage.setTextColor(i);
		// Text gets a shadow only over an image background; otherwise the radius and colour are
		// zero.
		float f = this.splashConfig.usesImage ? 7f : 0.0f;
		int shadowColor = this.splashConfig.usesImage ? Color.argb(180, NONE, NONE, NONE) : NONE;
		splashAppName.setShadowLayer(f, 0.0f, 2.0f, shadowColor);
		this.loadingMessage.setShadowLayer(f, 0.0f, 2.0f, shadowColor);
		this.loadingMessage.setText("Enjoy Music...");
		this.loadingMessage.setVisibility(8);
		pageProgress.setVisibility(8);
		contentVisible();
		retryButton.setOnClickListener(new ClickDispatcher(3, this));
		// The asset domain is always allowed, because the bundled index page and "/assets/" are
		// served from it.
		this.allowedHosts.add("appassets.androidplatform.net");
		// Each comma-separated entry passes through EntryUrlMapper(1), an empty-string filter and
		// EntryUrlMapper(0) before it is added.
		Arrays.stream("musicapp.example".split(",")).map(new EntryUrlMapper(1)).filter(new NonEmptyStringFilter()).map(new EntryUrlMapper(NONE)).forEach(new StringConsumer(NONE, this.allowedHosts));
		Uri homeUri = Uri.parse("https://musicapp.example");
		if (homeUri.getHost() != null)
		{
			// The home host is stored lower-cased and in punycode, the same form isAllowedHost
			// compares against.
			this.allowedHosts.add(IDN.toASCII(homeUri.getHost().toLowerCase(Locale.ROOT)));
		}
		this.externalLinksConfig = ExperienceConfig.fromAssets(this);
		JSONObject externalLinksJson = this.externalLinksConfig.json.optJSONObject("externalLinks");
		if (externalLinksJson == null)
		{
			externalLinksJson = new JSONObject();
		}
		JSONArray allowlistJson = externalLinksJson.optJSONArray("allowlist");
		if (allowlistJson != null)
		{
			// External-link allowlist entries also become allowed hosts, so they pass loadPage and
			// isAllowedHost as well.
			for (int i2 = 0; i2 < allowlistJson.length(); i2++)
			{
				String allowlistHost = ExperienceConfig.normalizeHost(allowlistJson.optString(i2, ""));
				if (!allowlistHost.isEmpty())
				{
					this.allowedHosts.add(allowlistHost);
				}
			}
		}
		DeepLinkPolicy deepLinkPolicy;
		// Reads the whole asset in 4 KB chunks. Any failure, such as a missing file or bad JSON,
		// gives a policy built from an empty object, so deepLinkRouter is never left null here.
		try (InputStream input = getAssets().open("native_deeplinks.json"))
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) >= 0)
			{
				output.write(buffer, 0, read);
			}
			deepLinkPolicy = new DeepLinkPolicy(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
		}
		catch (Exception e)
		{
			Log.w("AppDeepLinkRouter", "Deep link config missing; router disabled.");
			deepLinkPolicy = new DeepLinkPolicy(new JSONObject());
		}
		this.deepLinkRouter = deepLinkPolicy;
		// Hosts named by the deep-link policy are added to the WebView allowlist.
		for (Iterator iterator = Collections.unmodifiableSet(deepLinkPolicy.allowedHosts).iterator(); iterator.hasNext();)
		{
			String deepLinkHost = (String) iterator.next();
			this.allowedHosts.add(deepLinkHost);
		}
		ArrayList list = new ArrayList();
		list.add(new Pair("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)));
		WebViewAssetLoader.Builder assetLoaderBuilder = new WebViewAssetLoader.Builder().setDomain("appassets.androidplatform.net");
		Iterator it = list.iterator();
		while (it.hasNext())
		{
			Pair pair = (Pair)it.next();
			assetLoaderBuilder.addPathHandler((String)pair.first, (WebViewAssetLoader.PathHandler)pair.second);
		}
		this.webBundleRouter = assetLoaderBuilder.build();
		this.webBundleManager = new WebBundleLoader(this);
		// The home domain is routed to the web bundle only for a first-party origin. The resulting
		// router turns on isAppPage, the service-worker interceptor and the bridge flag passed to
		// attachBridge.
		if (this.webBundleManager.isFirstPartyOrigin())
		{
			String homeHost = Uri.parse("https://musicapp.example").getHost();
			if (homeHost != null && !homeHost.isEmpty())
			{
				ArrayList homeHandlers = new ArrayList();
				homeHandlers.add(new Pair("/", this.webBundleManager));
				WebViewAssetLoader.Builder homeLoaderBuilder = new WebViewAssetLoader.Builder().setDomain(homeHost);
				Iterator homeIterator = homeHandlers.iterator();
				while (homeIterator.hasNext())
				{
					Pair pair = (Pair)homeIterator.next();
					homeLoaderBuilder.addPathHandler((String)pair.first, (WebViewAssetLoader.PathHandler)pair.second);
				}
				this.webBundleRouterFull = homeLoaderBuilder.build();
			}
		}
		// JavaScript and DOM storage are on; file and content access are off and mixed content is
		// never allowed.
		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setMediaPlaybackRequiresUserGesture(true);
		// The first cache mode follows the connectivity at startup.
		applyCacheMode(isOnline());
		if (Build.VERSION.SDK_INT >= 26)
		{
			settings.setSafeBrowsingEnabled(true);
		}
		WebView.setWebContentsDebuggingEnabled(false);
		// If the chrome host cannot be created, a plain WebChromeClient is used and popup windows
		// are turned off, since nothing would handle them.
		try
		{
			settings.setSupportMultipleWindows(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			FrameLayout fullscreenContainer = (FrameLayout)findViewById(R.id.app_native_html_fullscreen);
			this.webChromeHost = new AppWebChromeHost(this, this.webView, fullscreenContainer, null);
			this.webView.setWebChromeClient(this.webChromeHost);
		}
		catch (RuntimeException unused)
		{
			settings.setSupportMultipleWindows(false);
			settings.setJavaScriptCanOpenWindowsAutomatically(false);
			this.webView.setWebChromeClient(new WebChromeClient());
		}
		this.webView.setWebViewClient(new AppWebViewClient(1, this));
		// Service-worker requests are intercepted only when the bundle serves the home domain and
		// the WebView supports the feature.
		if (this.webBundleRouterFull != null && WebViewFeature.isFeatureSupported("SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST"))
		{
			StoreFlow eventListener = new StoreFlow((Object) this);
			ServiceWorkerController.getInstance().setServiceWorkerClient(new app.webview.feature.ServiceWorkerInterceptor(eventListener));
		}
		this.webViewController = new OfflinePageController(this, this.webView, new HostFilter(1, this), new StringConsumer(1, this), new ActivityTask(this, 2));
		getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this, NONE));
		AppNativeConfig appNativeConfigLoad = AppNativeConfig.load(this);
		this.nativeController = new AppNativeController(this, this.webView, appNativeConfigLoad);
		this.nativeController.attachBridge(this.webBundleRouterFull != null);
		this.nativeController.shellCoordinator().attach();
		this.nativeController.startNetworkWatch();
		this.nativeController.startLocalDatabase();
		this.webView.setOnTouchListener(new UserGestureTouchListener(this));
		this.analytics = new AnalyticsTracker(this);
		this.pageTimer = new WebCacheSync(this, this.webViewController.cache);
		// A saved licence is applied at once, before any network refresh, so the UI starts from
		// the last known state.
		LicenseManager syncer = new LicenseManager(this, new AppHostCallbacks(this));
		this.configSyncer = syncer;
		StoryOptions cachedConfig = syncer.loadSavedLicense();
		if (cachedConfig != null)
		{
			((AppHostCallbacks) syncer.host).applyLicenseState(cachedConfig);
		}
		// refresh at most every 15 minutes
		if (System.currentTimeMillis() - ((SharedPreferences) syncer.prefs).getLong("checked_at", 0L) >= 900000L)
		{
			((ExecutorService) syncer.executor).execute(new BackgroundTask(7, syncer));
		}
		// The update checker is assembled field by field: its own single-thread executor, a
		// main-thread handler, callbacks, and the same preferences file that currentUpdateInfo
		// reads.
		support.PreferencesHolder checker = new support.PreferencesHolder();
		checker.executor = Executors.newSingleThreadExecutor();
		checker.handler = new Handler(Looper.getMainLooper());
		getApplicationContext();
		checker.callbacks = new AppHostCallbacks(this);
		checker.prefs = getSharedPreferences("appbuilder_update_v1", 0);
		this.updateChecker = checker;
		checker.refresh();
		BillingState billingStateEmptyConfig;
		// The platform defaults to "DIRECT" unless the config names another. Only the three store
		// names checked below have their own section; any other name, a missing section or a read
		// failure leaves billing disabled with no products. For example, Platform "myket " is
		// trimmed and upper-cased to "MYKET" and reads that section.
		String upperCase = "DIRECT".toUpperCase(Locale.ROOT);
		try
		{
			JSONObject jSONObject = new JSONObject(BillingState.readBillingConfig(this));
			String upperCase2 = jSONObject.optString("Platform", upperCase).trim().toUpperCase(Locale.ROOT);
			if (!TextUtils.isEmpty(upperCase2))
			{
				upperCase = upperCase2;
			}
			String string3 = "BAZAAR".equals(upperCase) ? "BAZAAR" : "MYKET".equals(upperCase) ? "MYKET" : "GOOGLE_PLAY".equals(upperCase) ? "GOOGLE_PLAY" : null;
			if (string3 == null)
			{
				String string4;
				if ("BAZAAR".equals(upperCase))
				{
					string4 = "BAZAAR";
				}
				else if ("MYKET".equals(upperCase))
				{
					string4 = "MYKET";
				}
				else
				{
					string4 = "GOOGLE_PLAY".equals(upperCase) ? "GOOGLE_PLAY" : null;
				}
				billingStateEmptyConfig = new BillingState(upperCase, false, string4, Collections.EMPTY_LIST);
			}
			else
			{
				JSONObject jSONObjectOptJSONObject2 = jSONObject.optJSONObject(string3);
				if (jSONObjectOptJSONObject2 == null)
				{
					String string5;
					if ("BAZAAR".equals(upperCase))
					{
						string5 = "BAZAAR";
					}
					else if ("MYKET".equals(upperCase))
					{
						string5 = "MYKET";
					}
					else
					{
						string5 = "GOOGLE_PLAY".equals(upperCase) ? "GOOGLE_PLAY" : null;
					}
					billingStateEmptyConfig = new BillingState(upperCase, false, string5, Collections.EMPTY_LIST);
				}
				else
				{
					boolean zOptBoolean = jSONObjectOptJSONObject2.optBoolean("IsEnabled", false);
					String strTrim = jSONObjectOptJSONObject2.optString("PublicKey", "").trim();
					List listParseProducts = BillingState.parseProducts(jSONObjectOptJSONObject2.optJSONArray("Products"));
					boolean zEquals = "GOOGLE_PLAY".equals(string3);
					// Billing is enabled only with IsEnabled true, a non-empty public key (not
					// required for the last of the three platforms) and at least one product;
					// otherwise the parsed products are kept but billing stays disabled.
					if (zOptBoolean && (zEquals || !TextUtils.isEmpty(strTrim)) && !listParseProducts.isEmpty())
					{
						billingStateEmptyConfig = new BillingState(upperCase, true, string3, listParseProducts);
					}
					else
					{
						billingStateEmptyConfig = new BillingState(upperCase, false, string3, listParseProducts);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.w("StoreBillingConfig", "Failed to load store billing config", e);
			String string6;
			if ("BAZAAR".equals(upperCase))
			{
				string6 = "BAZAAR";
			}
			else if ("MYKET".equals(upperCase))
			{
				string6 = "MYKET";
			}
			else
			{
				string6 = "GOOGLE_PLAY".equals(upperCase) ? "GOOGLE_PLAY" : null;
			}
			billingStateEmptyConfig = new BillingState(upperCase, false, string6, Collections.EMPTY_LIST);
		}
		this.storeConfig = billingStateEmptyConfig;
		this.billingEngine = new StoreBillingEngineImpl(this, this.storeConfig);
		this.billingBridge = new LicenseManager(this, this.webView, this.storeConfig, this.billingEngine);
		// The listener is registered under the name the billing shim in onPageFinished looks for,
		// and only allowed origins may post to it. It is skipped when the feature is unsupported
		// or no origins exist.
		HashSet<String> allowedOrigins = buildAllowedOrigins();
		if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER") && !allowedOrigins.isEmpty())
		{
			WebViewCompat.addWebMessageListener(this.webView, "appBuilderBillingBridge", allowedOrigins, new AppHostCallbacks(this));
		}
		this.billingEngine.start();
		AppMqttPushService.start(this);
		handlePushIntent(getIntent());
		// Navigation is skipped if the activity was stopped or released during setup.
		if (this.isStopped || this.isReleased)
		{
			return;
		}
		startInitialNavigation();
	}

	@Override
	public final void onDestroy()
	{
		// Teardown runs in order: the native controller, timers, then the offline controller
		// (marked destroyed, paused, network callback unregistered, its view stopped and
		// destroyed), timers and chrome host, network watch, billing, update executor. The main
		// WebView is destroyed last, before super.
		if (this.nativeController != null)
		{
			this.nativeController.onDestroy();
		}
		cancelPendingTimers();
		OfflinePageController pageController = this.webViewController;
		pageController.destroyed = true;
		WebView controllerWebView = pageController.offlineView;
		controllerWebView.onPause();
		pageController.online = pageController.checkOnline();
		if (pageController.networkCallbackRegistered)
		{
			pageController.connectivityManager.unregisterNetworkCallback(pageController.networkCallback);
			pageController.networkCallbackRegistered = false;
		}
		pageController.clearPending();
		controllerWebView.stopLoading();
		controllerWebView.destroy();
		if (this.pageTimer != null)
		{
			// Queued page-timer callbacks are removed so none runs after destruction.
			this.pageTimer.enabled = true;
			this.pageTimer.handler.removeCallbacksAndMessages(null);
		}
		if (this.webChromeHost != null)
		{
			this.webChromeHost.release();
		}
		if (this.nativeController != null)
		{
			this.nativeController.stopNetworkWatch();
		}
		if (this.billingEngine != null)
		{
			this.billingEngine.stop();
		}
		if (this.updateChecker != null)
		{
			((ExecutorService) this.updateChecker.executor).shutdown();
		}
		this.webView.stopLoading();
		this.webView.destroy();
		super.onDestroy();
	}

	@Override
	public final void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent. Push handling runs first
		// because it can rewrite the data that handleDeepLink reads.
		setIntent(intent);
		handlePushIntent(intent);
		handleDeepLink(intent, false);
		if (this.nativeController != null)
		{
			this.nativeController.onNewIntent(intent);
		}
	}

	@Override
	public final void onPause()
	{
		if (this.nativeController != null)
		{
			this.nativeController.onPause();
		}
		AnalyticsTracker tracker = this.analytics;
		if (tracker != null)
		{
			// Closes the analytics session under the tracker's lock, only while one is open. The
			// fields are cleared before the CLOSE event is queued, so a second onPause sends
			// nothing.
			synchronized (tracker)
			{
				if (tracker.sessionStart != 0L && (String) tracker.sessionId != null)
				{
					// session length in seconds, capped at one day
					int seconds = (int) Math.min(86400L, Math.max(0L, (SystemClock.elapsedRealtime() - tracker.sessionStart) / 1000L));
					String sessionId = (String) tracker.sessionId;
					tracker.sessionStart = 0L;
					tracker.sessionId = null;
					((ExecutorService) tracker.executor).execute(new SessionEventTask(tracker, sessionId, "CLOSE", seconds, 0));
					((ExecutorService) tracker.executor).execute(new BackgroundTask(9, tracker));
				}
			}
		}
		// keepWebViewRunning leaves the main WebView running while paused.
		if (!this.keepWebViewRunning)
		{
			this.webView.onPause();
		}
		OfflinePageController pageController = this.webViewController;
		pageController.offlineView.onPause();
		pageController.online = pageController.checkOnline();
		// The network callback is unregistered while paused, and the flag is cleared so onResume
		// registers it again.
		if (pageController.networkCallbackRegistered)
		{
			pageController.connectivityManager.unregisterNetworkCallback(pageController.networkCallback);
			pageController.networkCallbackRegistered = false;
		}
		super.onPause();
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		// The style is applied again on resume so the system bars are hidden once more.
		applyWindowStyle();
		this.webView.onResume();
		OfflinePageController pageController = this.webViewController;
		pageController.offlineView.onResume();
		ConnectivityManager connectivityManager = pageController.connectivityManager;
		// The flag prevents a double registration. A failed registration leaves it false, so the
		// next resume tries again.
		if (connectivityManager != null && !pageController.networkCallbackRegistered)
		{
			try
			{
				connectivityManager.registerDefaultNetworkCallback(pageController.networkCallback);
				pageController.networkCallbackRegistered = true;
			}
			catch (RuntimeException e)
			{
				pageController.networkCallbackRegistered = false;
			}
		}
		// Network state is synced after registration, since changes while paused were not
		// delivered.
		pageController.syncNetworkState();
		if (this.nativeController != null)
		{
			this.nativeController.onResume();
		}
		AnalyticsTracker tracker = this.analytics;
		if (tracker != null)
		{
			synchronized (tracker)
			{
				// A new session starts only when onPause has closed the previous one; sessionStart
				// is 0 only then or before the first resume.
				if (tracker.sessionStart == 0L)
				{
					tracker.sessionId = UUID.randomUUID().toString();
					tracker.sessionStart = SystemClock.elapsedRealtime();
					String sessionId = (String) tracker.sessionId;
					((ExecutorService) tracker.executor).execute(new SessionEventTask(tracker, sessionId, "OPEN", 0, 0));
					((ExecutorService) tracker.executor).execute(new BackgroundTask(9, tracker));
				}
			}
		}
		// The licence is refreshed on every resume, without the 15-minute check used in onCreate.
		if (this.configSyncer != null)
		{
			((ExecutorService) this.configSyncer.executor).execute(new BackgroundTask(7, this.configSyncer));
		}
		if (this.updateChecker != null)
		{
			// When stopped, the update check runs as a background task instead of through refresh.
			if (this.isStopped)
			{
				((ExecutorService) this.updateChecker.executor).execute(new BackgroundTask(8, this.updateChecker));
			}
			else
			{
				this.updateChecker.refresh();
			}
		}
	}

	public final void applyWindowStyle()
	{
		// Content is laid out edge to edge and the status and navigation bars are hidden.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		Window window = getWindow();
		View decorView = getWindow().getDecorView();
		new WindowInsetsControllerCompat(window, decorView).hide(WindowInsetsCompat.Type.systemBars());
	}

	/**
	 * Returns true when the intent's link was dealt with, including a repeat inside the dedupe
	 * window that is ignored, and false when there is no link or no usable in-app target.
	 * fallbackHome is true only for the launch intent.
	 */
	public final boolean handleDeepLink(Intent data, boolean fallbackHome)
	{
		DeepLinkMatch resolvedMatch;
		if (data == null)
		{
			return false;
		}
		Uri data2 = data.getData();
		if (data2 == null)
		{
			return false;
		}
		String string = data2.toString();
		DeepLinkPolicy router = this.deepLinkRouter;
		if (router != null)
		{
			// the same link opened again within the dedupe window is ignored
			synchronized (router)
			{
				if (string != null && !string.isEmpty())
				{
					long currentTimeMillis = System.currentTimeMillis();
					if (string.equals(router.lastUrl) && currentTimeMillis - router.lastOpenedAt < router.duplicateWindowMs)
					{
						return true;
					}
					router.lastUrl = string;
					router.lastOpenedAt = currentTimeMillis;
				}
			}
		}
		// The native controller hears about every link that passed the dedupe check, before
		// routing.
		if (this.nativeController != null)
		{
			this.nativeController.onNewDeepLink(string);
		}
		DeepLinkPolicy deepLinkPolicy = this.deepLinkRouter;
		if (deepLinkPolicy == null)
		{
			resolvedMatch = null;
		}
		else
		{
			resolvedMatch = deepLinkPolicy.resolve(data2, "ExternalAppLink");
		}
		DeepLinkMatch deepLinkMatch = resolvedMatch;
		if (deepLinkMatch != null)
		{
			// A consumed, non-external match loads home only when route or target is "home"; any
			// other consumed match does nothing but still returns true.
			if (deepLinkMatch.consumed && !deepLinkMatch.external)
			{
				if ("home".equals(deepLinkMatch.route) || "home".equals(deepLinkMatch.target))
				{
					loadHome();
					return true;
				}
			}
			else
			{
				// An in-app match loads its own URL when it has one, otherwise the original link,
				// unless goHome sends it home. External or browser matches, including consumed
				// external ones, open outside the app; on launch the home page then loads behind
				// them.
				if (!deepLinkMatch.external && !"browser".equals(deepLinkMatch.target))
				{
					if (deepLinkMatch.url != null && !deepLinkMatch.url.isEmpty())
					{
						string = deepLinkMatch.url;
					}
					if (deepLinkMatch.goHome)
					{
						loadHome();
						return true;
					}
					loadPage(string);
					return true;
				}
				openExternal(data2);
				if (fallbackHome)
				{
					loadHome();
				}
			}
			return true;
		}
		// Without a policy match, only https links on allowed hosts are loaded in the app.
		if ("https".equalsIgnoreCase(data2.getScheme()) && isAllowedHost(data2.getHost()))
		{
			loadPage(string);
			return true;
		}
		return false;
	}

	public final void applyCacheMode(boolean online)
	{
		// Offline, the WebView prefers cached responses. The same mode is copied to service
		// workers only when both features are supported.
		int cacheMode = online ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK;
		webView.getSettings().setCacheMode(cacheMode);
		if (WebViewFeature.isFeatureSupported("SERVICE_WORKER_BASIC_USAGE"))
		{
			if (WebViewFeature.isFeatureSupported("SERVICE_WORKER_CACHE_MODE"))
			{
				ServiceWorkerWebSettings settingsHolder = ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
				settingsHolder.setCacheMode(cacheMode);
			}
		}
	}

	/**
	 * Notes are appended after a blank line only when they are non-empty.
	 */
	public final String buildUpdateMessage(UpdatePrompt updateInfo, boolean required)
	{
		int i;
		if (required)
		{
			i = R.string.update_message_force;
		}
		else
		{
			i = R.string.update_message;
		}
		String notes = (String) updateInfo.notes;
		String string = getString(i, new Object[]{(String) updateInfo.targetName});
		if (notes.isEmpty())
		{
			return string;
		}
		return string + "\n\n" + notes;
	}

	/**
	 * Both callbacks are removed from the main handler and the fields cleared, so a later call is
	 * a no-op.
	 */
	public final void cancelPendingTimers()
	{
		if (this.pendingTimeout != null)
		{
			this.mainHandler.removeCallbacks(this.pendingTimeout);
			this.pendingTimeout = null;
		}
		if (this.pendingRunnable != null)
		{
			this.mainHandler.removeCallbacks(this.pendingRunnable);
			this.pendingRunnable = null;
		}
	}

	/**
	 * Skips stale navigations, content already shown, blocked loads and a finishing activity. The
	 * script reports whether #root has at least one element child, and the result goes to a kind-1
	 * retry callback.
	 */
	public final void checkPageRendered(WebView view, int expectedNav, int attempt)
	{
		if (expectedNav == this.navigationId && !this.isContentShown && !this.isNavigationBlocked && !isFinishing())
		{
			view.evaluateJavascript("!!(document.querySelector('#root') && document.querySelector('#root').firstElementChild)", new WebViewRetryCallback(expectedNav, attempt, 1, view, this));
		}
	}

	public final void checkPageNotEmpty(WebView view, int expectedNav, int attempt)
	{
		if (expectedNav == this.navigationId && !this.isContentShown && !this.isNavigationBlocked && !isFinishing())
		{
			// The script returns 'ok' when the body text, with whitespace removed, has at least 15
			// characters, or else when the body HTML, with whitespace removed, has at least 60.
			// For example, 10 text characters and 80 HTML characters give 'ok'. A missing body,
			// less content or an error gives 'empty'.
			view.evaluateJavascript("(function(){try{var b=document.body;if(!b)return'empty';var t=(b.innerText||'').replace(/\\s+/g,'').trim();if(t.length>=15)return'ok';var h=(b.innerHTML||'').replace(/\\s+/g,'').trim();if(h.length<60)return'empty';return'ok';}catch(e){return'empty';}})()", new WebViewRetryCallback(expectedNav, attempt, 2, view, this));
		}
	}

	public final boolean markContentShown()
	{
		// Returns false when stopped, released or blocked; onPageFinished then skips all
		// injection.
		if (this.isStopped || this.isReleased || this.isNavigationBlocked)
		{
			return false;
		}
		this.isContentShown = true;
		cancelPendingTimers();
		splashView.setVisibility(8);
		webView.setVisibility(NONE);
		return true;
	}

	public final void showLoadError(String message)
	{
		// Marking the navigation blocked before stopping the load keeps a late onPageFinished from
		// revealing the page over the error.
		this.webViewController.clearPending();
		this.isNavigationBlocked = true;
		cancelPendingTimers();
		this.webView.stopLoading();
		showError(message);
	}

	public final void onPageFinished(WebView view)
	{
		Uri append;
		Uri uri;
		if (!markContentShown())
		{
			return;
		}
		if (this.webBundleManager != null && this.webBundleManager.isFirstPartyOrigin())
		{
			String url = view.getUrl();
			if (url == null)
			{
				url = "";
			}
			uri = Uri.parse(url);
			append = Uri.parse("https://musicapp.example");
			// Applies only to app shell pages on the home host under https.
			if ("https".equalsIgnoreCase(uri.getScheme()) && append.getHost() != null && append.getHost().equalsIgnoreCase(uri.getHost()) && isAppPage(uri))
			{
				OtaBundleUpdater otaBundleUpdater = this.webBundleManager.bundleManager;
				// compareAndSet lets only one bundle update thread run at a time.
				if (otaBundleUpdater != null && otaBundleUpdater.running.compareAndSet(false, true))
				{
					Thread thread = new Thread(new BackgroundTask(6, otaBundleUpdater), "appbuilder-web-bundle-update");
					thread.start();
				}
				int i = this.navigationId;
				if (!isFinishing())
				{
					// Starts the render check chain at attempt 0 with callback kind 0 for the
					// current navigation.
					view.evaluateJavascript("!!(document.querySelector('#root') && document.querySelector('#root').firstElementChild)", new WebViewRetryCallback(i, NONE, NONE, view, this));
				}
			}
		}
		if (this.billingBridge != null)
		{
			LicenseManager bridge = this.billingBridge;
			StringBuilder sb = new StringBuilder();
			// The shim does nothing unless the message listener object exists, so
			// AppBuilderBilling is defined only when the listener was registered for this origin.
			sb.append("(function(g){var b=g.appBuilderBillingBridge;if(!b||typeof b.postMessage!=='function')return;");
			sb.append("var p=new Map(),n=0,s=");
			sb.append(JSONObject.quote(((BillingState) bridge.prefs).toJson().toString()));
			sb.append(";");
			// Callbacks are names of global functions, limited to identifier characters. Each
			// request id joins the time and a counter in base 36 and is deleted when its reply
			// arrives, so each callback fires at most once.
			sb.append("function call(action,args,callback){if(typeof callback!=='string'||!/^[A-Za-z_][A-Za-z0-9_]*$/.test(callback))return;");
			sb.append("var id='b'+Date.now().toString(36)+(++n).toString(36);p.set(id,callback);");
			sb.append("b.postMessage(JSON.stringify({id:id,action:action,args:args||{}}));}");
			sb.append("b.onmessage=function(e){var m=e&&e.data!==undefined?e.data:e;try{");
			sb.append("if(typeof m==='string')m=JSON.parse(m);var cb=p.get(String(m.id||''));if(!cb)return;");
			sb.append("p.delete(String(m.id));if(typeof g[cb]==='function')g[cb](m.result);}catch(_){}};");
			sb.append("g.AppBuilderBilling=Object.freeze({getStatus:function(){return s;},");
			sb.append("getCatalog:function(cb){call('catalog',{},cb);},");
			sb.append("purchase:function(productId,payload,cb){call('purchase',{productId:productId,payload:payload},cb);},");
			sb.append("queryPurchases:function(cb){call('queryPurchases',{},cb);},");
			sb.append("consume:function(token,cb){call('consume',{purchaseToken:token},cb);}});");
			sb.append("})(window);");
			String strSb = sb.toString();
			ArgumentDispatchRunnable uriBuilder = new ArgumentDispatchRunnable(9, bridge, strSb);
			// The finished script is handed to the bridge's main-thread handler rather than
			// evaluated here.
			bridge.mainHandler.post(uriBuilder);
		}
		// The ready flag and event are dispatched on every finished page that passed
		// markContentShown, even when no billing bridge exists.
		view.evaluateJavascript("window.AppBuilderBillingReady=true;try{window.dispatchEvent(new Event('appbuilder-billing-ready'));}catch(e){}", null);
		if (this.nativeController != null)
		{
			this.nativeController.injectSdk();
		}
	}
}
