/*
 * Shows HTML content in a WebView, either a bundled asset page named by an intent extra or a URL
 * from a string resource. Links with special schemes are sent to other apps instead of being
 * loaded. onCreate sets up the WebView, its two client classes and a download listener, then picks
 * the first page. PageWebViewClient keeps its own lastUrl and writes the activity's currentUrl and
 * loading fields, which the refresh menu item and the error dialog read. A geolocation prompt
 * waits in geolocationCallback and geolocationOrigin until a dialog or onRequestPermissionsResult
 * answers it, and the lifecycle methods forward pause and resume to the WebView and the cookie
 * sync.
 */
package com.mivorio.dev531981.app560581;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Htmlarchive_1614966211_78bcf0d0a4 extends MivorioActivity {
    /**
     * Shared by all instances and created once in the static initializer; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Holds fine and coarse location, filled in the static initializer, and sent with request code
     * 1 every time the WebView asks for a location.
     */
    private static String[] locationPermissions;
    WebView webView;
    MenuItem refreshItem;
    /**
     * The last URL, other than about:blank, that started loading. The error handler, the Retry
     * button and the refresh item all use it, so it must still point at a failed page after the
     * blank page replaces it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the no-connection dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    /**
     * -1 means not set yet; onCreate then fills it from AppDefaults.getDefaultIndex.
     */
    int appValue = -1;
    private int savedIndex = -1;
    /**
     * When true, handleUri sends links that other branches do not handle to another app, and SMS
     * links go that way too instead of through openSmsUri.
     */
    private boolean openLinksExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to show the
     * indicator when the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting and the prompt handler; while false, every
     * site request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The pending WebView location request and its origin, kept while the rationale dialog or the
     * system permission dialog is open; onRequestPermissionsResult answers it and then sets both
     * fields to null.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    /**
     * Handles storage quota requests and location prompts from pages.
     */
    final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        @Override // android.webkit.WebChromeClient
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, for example an estimate of 5 MB gives a quota of 10
            // MB; the current quota and total use are not considered.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override // android.webkit.WebChromeClient
        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            // The last argument false means WebView does not remember this answer, so the origin
            // is asked again next time.
            if (!Htmlarchive_1614966211_78bcf0d0a4.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Both permissions must already be granted before location is allowed at once; if
            // either one is missing, the code stores the request and asks for them.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1614966211_78bcf0d0a4.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1614966211_78bcf0d0a4.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored first, because both the dialog buttons and onRequestPermissionsResult answer
            // the request through these fields.
            Htmlarchive_1614966211_78bcf0d0a4.this.geolocationCallback = callback;
            Htmlarchive_1614966211_78bcf0d0a4.this.geolocationOrigin = origin;
            // If the system says a reason should be shown for either permission, a yes/no dialog
            // explains the request before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1614966211_78bcf0d0a4.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1614966211_78bcf0d0a4.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String string = Htmlarchive_1614966211_78bcf0d0a4.this.getString(R.string.location_permission_request);
                final Htmlarchive_1614966211_78bcf0d0a4 activity = Htmlarchive_1614966211_78bcf0d0a4.this;
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. No
                        // denies location at once, and Yes starts the permission request that
                        // onRequestPermissionsResult completes.
                        switch (which) {
                            case -2:
                                Htmlarchive_1614966211_78bcf0d0a4.this.geolocationCallback.invoke(Htmlarchive_1614966211_78bcf0d0a4.this.geolocationOrigin, false, false);
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Htmlarchive_1614966211_78bcf0d0a4.this, Htmlarchive_1614966211_78bcf0d0a4.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                // Cancelling the dialog, for example with the back key, also denies location, so
                // the pending callback still gets an answer.
                new android.support.v7.app.AlertDialog.Builder(activity).setMessage(string).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialog) {
                        Htmlarchive_1614966211_78bcf0d0a4.this.geolocationCallback.invoke(Htmlarchive_1614966211_78bcf0d0a4.this.geolocationOrigin, false, false);
                    }
                }).create().show();
                return;
            }
            // No reason needs to be shown, so the system permission prompt is requested directly.
            ActivityCompat.requestPermissions(Htmlarchive_1614966211_78bcf0d0a4.this, Htmlarchive_1614966211_78bcf0d0a4.locationPermissions, 1);
        }
    }

    /**
     * Decides which URLs the WebView loads itself, tracks when a page starts and finishes loading,
     * and reacts to load errors and a lost renderer.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * The URL most recently loaded in place or handed to another app. It starts empty, and the
         * about:blank branch of handleUri uses it to return to where the user was.
         */
        String lastUrl;

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        // Replaces a failed page with a blank one and offers to retry it.
        private void handleLoadError(final WebView view, String failingUrl) {
            // Only a failure of the current main page counts, so a failed image or script with a
            // different URL leaves the page as it is. The blank page does not change currentUrl,
            // which keeps the failed URL for Retry.
            if (Htmlarchive_1614966211_78bcf0d0a4.this.currentUrl != null && Htmlarchive_1614966211_78bcf0d0a4.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is in the foreground and not
                // finishing, so no window is shown for an activity that is going away.
                if (Htmlarchive_1614966211_78bcf0d0a4.this.resumed && !Htmlarchive_1614966211_78bcf0d0a4.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1614966211_78bcf0d0a4.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public final void onClick(DialogInterface dialog, int which) {
                            // currentUrl still holds the failed page, because onPageStarted skips
                            // about:blank.
                            if (Htmlarchive_1614966211_78bcf0d0a4.this.currentUrl != null) {
                                view.loadUrl(Htmlarchive_1614966211_78bcf0d0a4.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI before trying to open it, so a later about:blank request can route it
         * again. Any exception while building or starting the intent shows a toast and returns
         * false.
         */
        private boolean openSmsUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                Htmlarchive_1614966211_78bcf0d0a4.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Htmlarchive_1614966211_78bcf0d0a4.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Returns true when the URI was handled here instead of being loaded by the WebView.
        private boolean handleUri(WebView view, Uri uri) {
            // The checks run in a fixed order: app link, tel, SMS (only when links are not opened
            // externally), mailto, geo, market, vnd.youtube, then external mode, the webkit asset
            // URL, about:blank, and last a plain in-place load. Every branch that returns true
            // stops the WebView from loading the URL.
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean isAppLink = UriHelper.isAppLink(uri);
            boolean reopenPrevious = false;
            if (isAppLink) {
                if (!IntentHelper.openAppLink(Htmlarchive_1614966211_78bcf0d0a4.this, uri)) {
                    Toast.makeText(Htmlarchive_1614966211_78bcf0d0a4.this.getApplicationContext(), Htmlarchive_1614966211_78bcf0d0a4.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // lastUrl is updated even when the app link could not be opened.
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Opens the dialer with the number taken from the URI. The branch returns true
                // even if startIntent fails, because that method already shows the error toast.
                startIntent("android.intent.action.DIAL", IntentFactory.createActionUri(UriHelper.getTelNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!Htmlarchive_1614966211_78bcf0d0a4.this.openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openSmsUri(IntentFactory.createActionUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startIntent("android.intent.action.VIEW", IntentFactory.createActionUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntent("android.intent.action.VIEW", IntentFactory.createActionUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntent("android.intent.action.VIEW", IntentFactory.createActionUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntent("android.intent.action.VIEW", IntentFactory.createActionUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode, every URL that reaches this point is handed to another app unless
            // UriHelper marks it as unsupported. An unsupported URL returns false and loads in the
            // WebView.
            if (Htmlarchive_1614966211_78bcf0d0a4.this.openLinksExternally) {
                String externalUrl = null;
                Uri externalUri = null;
                // The labelled block lets an exception from the check or the normalisation break
                // out with externalUri still null, so the code falls through to the failure toast
                // below.
                openExternally:
                {
                    try {
                        if (UriHelper.isUnsupportedUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = IntentFactory.normalizeUri(uri);
                        externalUrl = externalUri.toString();
                    } catch (Exception e) {
                        break openExternally;
                    }
                    // A missing target app shows a toast but still counts as opened. Any other
                    // exception from openUrl is swallowed and leads to the failure toast.
                    try {
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Htmlarchive_1614966211_78bcf0d0a4.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }
                // The failure message names the URL through toDisplayString when it is
                // unsupported, or the normalised URI if that step worked, or otherwise the
                // original URI. Every path returns true, so the WebView never loads it.
                Object[] formatArgs;
                if (UriHelper.isUnsupportedUri(uri)) {
                    formatArgs = new Object[]{UriHelper.toDisplayString(UriHelper.getDisplayString(uri))};
                } else {
                    if (externalUri != null) {
                        Toast.makeText(Htmlarchive_1614966211_78bcf0d0a4.this.getApplicationContext(), Htmlarchive_1614966211_78bcf0d0a4.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    }
                    formatArgs = new Object[]{UriHelper.getDisplayString(uri)};
                }
                Toast.makeText(Htmlarchive_1614966211_78bcf0d0a4.this.getApplicationContext(), Htmlarchive_1614966211_78bcf0d0a4.this.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                this.lastUrl = url;
                return true;
            }
            // This one asset URL always loads inside the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page follows a link handed to another app; go back to the previous URL.
                Uri previousUri = Uri.parse(this.lastUrl);
                // A previous URL with one of these schemes goes back through handleUri so it is
                // routed to its app again; for example, a previous tel URI opens the dialer again.
                // Any other previous URL is loaded into the WebView.
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        reopenPrevious = true;
                    }
                }
                if (reopenPrevious) {
                    handleUri(view, previousUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Any other URL loads in place and becomes the new lastUrl.
            this.lastUrl = url;
            return false;
        }

        /**
         * Records the URI before launching, as openSmsUri does. An errorMessageId of 0 suppresses
         * the toast, and the callers shown ignore the result.
         */
        private boolean startIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Htmlarchive_1614966211_78bcf0d0a4.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Htmlarchive_1614966211_78bcf0d0a4.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override // android.webkit.WebViewClient
        public final void onLoadResource(WebView view, String url) {
        }

        @Override // android.webkit.WebViewClient
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the refresh action view that serves as the
            // progress indicator, and saves cookies to storage.
            Htmlarchive_1614966211_78bcf0d0a4.this.loading = false;
            if (Htmlarchive_1614966211_78bcf0d0a4.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Htmlarchive_1614966211_78bcf0d0a4.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing the history after the blank page that handleLoadError loads means the back
            // key cannot return to that placeholder or to any earlier page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override // android.webkit.WebViewClient
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the real page, which refresh and
            // Retry load again.
            if (!url.equals("about:blank")) {
                Htmlarchive_1614966211_78bcf0d0a4.this.currentUrl = url;
            }
            Htmlarchive_1614966211_78bcf0d0a4.this.loading = true;
            Htmlarchive_1614966211_78bcf0d0a4.this.showLoadingIndicator();
        }

        @Override // android.webkit.WebViewClient
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback, which gets the failing URL as a string.
            handleLoadError(view, failingUrl);
        }

        @Override // android.webkit.WebViewClient
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer callback; it passes the request URL to the same check, so only main-page
            // failures show a dialog.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override // android.webkit.WebViewClient
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and sets the field to null, which the back key, refresh,
            // state saving, lifecycle forwarding and onDestroy all check for. Returning true tells
            // the system that the app handled the crash, so the app process is not killed.
            if (Htmlarchive_1614966211_78bcf0d0a4.this.webView != null) {
                Htmlarchive_1614966211_78bcf0d0a4.this.webView.destroy();
                Htmlarchive_1614966211_78bcf0d0a4.this.webView = null;
            }
            return true;
        }

        @Override // android.webkit.WebViewClient
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override // android.webkit.WebViewClient
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the WebView's own load of this URL.
            return handleUri(view, request.getUrl());
        }

        @Override // android.webkit.WebViewClient
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed rather than loaded.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUri(view, Uri.parse(url));
        }
    }

    static {
        // The pair of location permissions asked for together by both request paths.
        String[] strArr = new String[2];
        strArr[0] = android.Manifest.permission.ACCESS_FINE_LOCATION;
        strArr[1] = android.Manifest.permission.ACCESS_COARSE_LOCATION;
        locationPermissions = strArr;
        parentChecker = new MivorioActivity.ParentChecker();
    }

    // Calls a WebView lifecycle method by name, ignoring it where the method is not available.
    private void invokeWebViewMethod(String methodName) {
        // Looks the method up by name through reflection. If the method is missing, not accessible
        // or throws, the exception is ignored, so the call does nothing in that case.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (IllegalAccessException e) {
            } catch (NoSuchMethodException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem; expanding the item's action view
     * acts as the loading indicator.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Htmlarchive_1614966211_78bcf0d0a4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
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
        // Asks the shared checker whether the "material" parent can be reached from this activity.
        return parentChecker.isReachable(this, "material");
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
        // -1 means no value has been set on this instance yet.
        if (this.appValue == -1) {
            this.appValue = AppDefaults.getDefaultIndex(this);
        }
        setToolbarTitle(R.string.Htmlarchive_1614966211_78bcf0d0a4_activity_title);
        // Created before any use, because onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Keeps the web databases in the app's private databases folder.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies were added in Lollipop, so they are set only
        // on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled switches pinch zoom, overview mode and wide viewport on or off together; the
        // on-screen zoom buttons are always hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to an app that can view the URL with its MIME type. If no such app
        // exists, the code falls back to IntentHelper.openUrl.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override // android.webkit.DownloadListener
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Htmlarchive_1614966211_78bcf0d0a4.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Htmlarchive_1614966211_78bcf0d0a4.this.webView.getContext(), url);
                }
            }
        });
        String str = "";
        Intent intent = getIntent();
        if (intent != null) {
            str = intent.getStringExtra("com.mivorio.dev531981.app560581.NAVIGATION_PAGE");
        }
        if (str != null && !str.equals("")) {
            String str2 = "file:///android_asset/Htmlarchive_1614966211_78bcf0d0a4" + str;
            this.webView.loadUrl(str2);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Htmlarchive_1614966211_78bcf0d0a4_webview_content));
        }
        // Fills the content ad slot; onDelayedAdLoad requests it again later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after onPageStarted has already run, so the indicator is shown
        // here if a page is loading.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Sets the field to null after destroying the view, so any late callback sees that no
        // WebView is left.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history before leaving the activity.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Loads currentUrl again instead of calling reload, so after an error the failed page
            // is fetched rather than the blank page; reload is used only if no page has started
            // yet.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView and the cookie sync go together; clearing resumed stops error
        // dialogs from appearing while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // Request code 1 is the location request; other codes, or a result with no pending prompt,
        // go to the superclass.
        if (requestCode != 1 || this.geolocationCallback == null || this.geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is allowed only if every result is granted, so [GRANTED, DENIED] gives false.
        // An empty result array, which happens when the request is interrupted, counts as a
        // denial. Both paths clear the pending fields.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
                i++;
            }
            this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
            this.geolocationCallback = null;
            this.geolocationOrigin = null;
            return;
        }
        granted = false;
        this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
        this.geolocationCallback = null;
        this.geolocationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts the cookie sync and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history and state; onCreate restores it only when no navigation extra
        // is present.
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must provide the webView1 and contentAdLayout views that onCreate and the ad
        // loader look up.
        setContentView(R.layout.webview_main);
    }
}
