/*
 * Shows a web page in a WebView screen with a toolbar, a refresh menu item and a content ad, and
 * sends links the WebView should not load itself to other apps. onCreate sets up the WebView and
 * attaches ChromeClient for storage quota and location prompts and PageClient for page progress
 * and link routing. It then loads one of three things: a bundled asset page named by the starting
 * intent, the saved WebView state, or a default address from resources. The activity and
 * PageClient share pageLoading and refreshItem to drive the refresh animation. pendingGeoCallback
 * and pendingGeoOrigin hold a location prompt until onRequestPermissionsResult answers it.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

public class Facebook19093 extends AndromoActivity {

    /**
     * Handles browser-level callbacks: it grows the web database quota on demand and answers site
     * requests for location, asking for Android location permissions when they are missing.
     */
    private class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the size the page estimates it needs, so a database estimated
            // at 5 MB gets a 10 MB quota.
            long newTotalSize = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newTotalSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocationEnabled false, every origin is refused at once in the else branch
            // below.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Facebook19093.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                 && ContextCompat.checkSelfPermission(Facebook19093.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already granted, so the origin is allowed. The
                    // last argument false means WebView does not remember the decision and will
                    // ask again next time.
                    callback.invoke(origin, true, false);
                } else {
                    // Keeps the callback and origin so that onRequestPermissionsResult or the
                    // dialog buttons can answer the prompt after the asynchronous permission flow
                    // ends.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When the system says no rationale is needed for either permission, the
                    // request goes straight to the system dialog; otherwise the explanation dialog
                    // is shown first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook19093.this, Manifest.permission.ACCESS_FINE_LOCATION)
                     && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook19093.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Facebook19093.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST);
                    } else {
                        String rationaleMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK starts the system permission request; its result arrives
                                    // in onRequestPermissionsResult with request code
                                    // LOCATION_PERMISSIONS_REQUEST.
                                    case AlertDialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook19093.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST);
                                        break;
                                    // Cancel refuses the origin at once, so the page is not left
                                    // waiting for an answer.
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button, for example with the
                        // back key, also refuses the origin so the callback is always answered.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Facebook19093.this)
                                .setMessage(rationaleMessage)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loading for the refresh animation and decides, for each navigation, whether the
     * WebView loads the URL or another app handles it.
     */
    private class PageClient extends WebViewClient {
        /**
         * Holds the last URL that was handled or loaded. The about:blank branch in handleUrl uses
         * it to retry that navigation.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag and collapsing the action view ends the refresh animation that
            // onPageStarted began.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes the cookies of the finished page to persistent storage instead of waiting for
            // the periodic sync.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used from API 24 on; older versions call the String overload below, and both lead to
         * handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the WebView navigates nowhere.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Returns false only when the WebView itself should load the URL. Returns true when the
         * link was handed to another app, reported with a toast, or reloaded by hand.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are checked before any scheme. If they cannot be opened, the user gets a
            // toast, and the WebView still does not load them.
            if (UrlChecks.isAppLink(uri)) {
                if (!UrlIntents.openAppLink(Facebook19093.this, uri)) {
                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
                        Toast.LENGTH_SHORT)
                        .show();
                }
                lastUrl = url;
                return true;
            }

            // Each special scheme is launched as an intent and falls through to the final return
            // true, so the WebView never loads it itself. Whether the launch succeeded does not
            // change that result.
            if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, UriUtils.transform(UrlChecks.normalizeTel(uri), 5432), R.string.dialer_not_available);
            } else if ((!handleExternally) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriUtils.transform(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.transform(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.transform(uri, 5383), R.string.no_app_found_to_open_url);
            } else {
                // In external mode, web URLs stay in the WebView. Any other URL is resolved and
                // opened in another app, and a missing app only produces a toast.
                if (handleExternally) {
                    String uriToOpen = null;
                    Uri uriToResolve = null;
                    try {
                        if (UrlChecks.isWebUrl(uri)) {
                            lastUrl = url;
                            return false;
                        }
                        uriToResolve = UriUtils.resolve(uri);
                        uriToOpen = uriToResolve.toString();
                        try {
                            UrlIntents.openUrl(view.getContext(), uriToOpen);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = uriToOpen;
                        return true;
                    } catch (Exception e2) {
                        if (UrlChecks.isWebUrl(uri)) {
                            Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecks.formatDisplayUrl(UrlChecks.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT)
                                .show();
                            lastUrl = url;
                            return true;
                        } else {
                            // uriToResolve is only non-null if UriUtils.resolve succeeded, so the
                            // toast names the resolved address when one exists.
                            if (uriToResolve != null) {
                                Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uriToResolve)),
                                    Toast.LENGTH_SHORT)
                                    .show();
                                lastUrl = uriToOpen;
                                return true;
                            } else {
                                Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
                                    Toast.LENGTH_SHORT)
                                    .show();
                                lastUrl = url;
                                return true;
                            }
                        }
                    }
                } else {
                    if ("file:///android_asset/webkit/".equals(url)) {
                        // if this is loading browser stuff, let it load without handling
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(url)) {
                        // on "about:blank", retry the last URL, handling it externally if it had a custom scheme
                        Uri lastUri = Uri.parse(lastUrl);
                        // Uri.parse returns an object for any non-null string, so this test mostly
                        // guards the retry path rather than catching bad input.
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            // These are the schemes the dispatch above sends to other apps, plus
                            // "andromo". For them, the retry goes back through handleUrl instead
                            // of loading the URL into the page.
                            boolean willHandleExternally = "vnd.youtube".equals(lastScheme)
                                    || "sms".equals(lastScheme) || "smsto".equals(lastScheme)
                                    || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
                                    || "andromo".equals(lastScheme);
                            if (willHandleExternally) {
                                handleUrl(view, lastUri);
                                return true;
                            } else {
                                view.loadUrl(lastUrl);
                                return true;
                            }
                        } else {
                            view.loadUrl(lastUrl);
                            return true;
                        }
                    } else {
                        // Ordinary URLs are recorded and left to the WebView to load.
                        lastUrl = url;
                        return false;
                    }
                }
            }

            // Reached only after one of the special-scheme intents above was attempted.
            return true;
        }

        /**
         * Records the URL before the attempt, so an about:blank retry can launch it again even if
         * this launch failed. Passing 0 as error suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int error) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (error != 0) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but the intent comes from UrlIntents.createIntent for the sms
         * schemes, and a failure always shows the generic "no app found" message.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = UrlIntents.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Both location permissions are requested together, and the result handler allows the origin
     * only if every one of them is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Must match the code checked in onRequestPermissionsResult; results with any other code go to
     * the superclass.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST = 1;
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

    WebView webView;
    /**
     * -1 means the configuration has not been loaded yet, so onCreate loads it only once per
     * instance.
     */
    int appState = -1;
    private int lastRequestCode = -1;
    /**
     * These flags are read in onCreate and PageClient but are not assigned anywhere else in this
     * class.
     */
    private boolean handleExternally = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Non-null only while a location prompt waits for a permission result; it is cleared after
     * being answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Set when the options menu is created; it can be null earlier, which is why every use checks
     * it.
     */
    MenuItem refreshItem;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook19093_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the theme helper whether the parent screen is reachable for the "material" theme.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The configuration is loaded before any view setup that follows.
        if (appState == -1) {
            appState = ConfigLoader.load(this);
        }

        setToolbarTitle(R.string.Facebook19093_activity_title);
                
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume, which expect an existing instance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any URL is loaded below, so the first navigation
        // already goes through PageClient.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web database files go to this app's own databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, secure pages may load some insecure content, and third-party
            // cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives pinch zoom, overview mode and wide viewport together. The on-screen zoom
        // buttons stay hidden even when zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is offered to any app that views its URL and MIME type; if none
                // exists, the URL is opened through UrlIntents instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    UrlIntents.openUrl(webView.getContext(), url);
                }
            }
        });

        String selectedPage = "";
        Intent starterIntent = getIntent();
        if (starterIntent != null) {
            // getStringExtra returns null when the extra is absent, so the check below tests for
            // both null and empty.
            selectedPage = starterIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.NAVIGATION_PAGE");
        }

        String pageBase = "file:///android_asset/Facebook19093";
        // A requested page is loaded only if its normalized path stays under the bundled asset
        // folder, so a value like "/../x" is rejected.
        if (selectedPage != null && !selectedPage.equals("") && isInsideBase(pageBase + selectedPage, pageBase)) {
            String url = pageBase + selectedPage;
            webView.loadUrl(url);
        } else {
            // With no valid page requested, the saved WebView history is restored after a
            // recreation; otherwise the default address from resources is loaded.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Facebook19093_webview_content));
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inf = getMenuInflater();
        inf.inflate(R.menu.webview_options_menu, menu);
        
        // The menu can be created after a page has already started loading, so the animation is
        // started here if pageLoading is still true.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) startRefreshAnimation();
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and only leaves the screen when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null)
                webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView by calling its method by name; if the call fails, the failure is
        // ignored.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Only a location request with a waiting prompt is handled here; anything else goes to the
        // superclass.
        if (requestCode != LOCATION_PERMISSIONS_REQUEST || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            boolean allowed = false;
            // An empty result array, as when the request is interrupted, leaves allowed false so
            // the origin is refused.
            if (grantResults.length > 0) {
                boolean result = true;
                for (int gr : grantResults) {
                    if (gr != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
                allowed = result;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Clearing both fields ensures each prompt is answered once and blocks later results
            // from reusing it.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView and restarts the cookie syncing that onPause stopped.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the bundle; onCreate restores it when no page is
        // requested.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    // checks that the normalized path of a URL stays under the path of the base URL
    private static boolean isInsideBase(String url, String base) {
        Uri parsed = Uri.parse(url);
        String path = parsed.getPath();
        String basePath = Uri.parse(base).getPath();
        // Non-file URLs and URLs without a path are rejected outright.
        if (path == null || basePath == null || !"file".equals(parsed.getScheme())) {
            return false;
        }
        try {
            // Normalizing removes "." and ".." segments: the example above becomes
            // "/android_asset/Facebook19093/b.html", which passes, while ".../Facebook19093/../x"
            // becomes "/android_asset/x", which fails.
            String normalized = new URI(null, null, path, null).normalize().getPath();
            return normalized != null && normalized.startsWith(basePath);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    // invokes a no-argument WebView method by name, ignoring failures
    private void callWebViewMethod(String name) {
        // webView is null until onCreate finds it, so lifecycle calls before then do nothing.
        if (webView != null) {
            try {
                // getMethod only finds public methods, so a name that is missing or not public
                // ends in NoSuchMethodException, which is ignored like every other failure here.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

}
