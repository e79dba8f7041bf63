/*
 * Shows web content in a WebView inside a toolbar activity. The start page is an asset page named
 * by an intent extra, otherwise saved WebView state, otherwise a default URL from resources.
 * ArchiveWebViewClient routes link clicks: app links and phone, SMS, mail, map, market and video
 * schemes go to other apps through intents, and other URLs load in place or, when openExternally
 * is set, open elsewhere. ArchiveChromeClient answers storage quota and geolocation prompts, and
 * may park a geolocation callback until onRequestPermissionsResult answers it. Shared fields tie
 * these together: currentUrl drives refresh and error retry, loading drives the refresh menu item,
 * and resumed gates the error dialog.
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
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Htmlarchive_1614966110_fe1319723e extends MivorioActivity {

  /**
   * Requested together under request code 1; onRequestPermissionsResult counts location as granted
   * only when every result is granted.
   */
  private static String[] locationPermissions =  {
      android.Manifest.permission.ACCESS_FINE_LOCATION,
      android.Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Static, so one checker serves every instance; isParentReachable queries it with "material".
   */
  private static MivorioActivity.ParentChecker  activityHelper = new MivorioActivity.ParentChecker();

  WebView webView;
  MenuItem refreshItem;
  /**
   * -1 means no scheme chosen yet; onCreate replaces it with the app's default index.
   */
  int colorScheme = -1;
   
  /**
   * Last URL a page started loading, ignoring about:blank; refresh and the error dialog's Retry
   * reload it, and handleLoadError compares failing URLs against it.
   */
  private String         currentUrl;
  /**
   * True between onResume and onPause; the connection error dialog is shown only while it is true.
   */
  private boolean        resumed;
  private int pendingCode = -1;
  private boolean openExternally = false;
      
  /**
   * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
   * built mid-load still shows the refresh item expanded.
   */
  private boolean loading = false;
  /**
   * While false, onCreate leaves WebView geolocation off and every page prompt is answered with a
   * denial.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
   * onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Hold a geolocation prompt while the permission request or rationale dialog is open;
   * onRequestPermissionsResult answers and clears both.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
        
  ////////////////////////////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////////////////////////////
  
      
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
      
    if (colorScheme == -1) {
      colorScheme = AppDefaults.getDefaultIndex(this);
    }
           
    setToolbarTitle(R.string.Htmlarchive_1614966110_fe1319723e_activity_title);

    // The sync manager must exist before onPause, onResume and onPageFinished call
    // CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ArchiveChromeClient());

    if(geolocationEnabled){
      webView.getSettings().setGeolocationEnabled(true);
    }

    // enable navigation and JavaScript
    webView.setWebViewClient(new ArchiveWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);

    // Built from the package name, so package p gives /data/data/p/databases/.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptFileSchemeCookies(true);

    // Mixed content mode and third-party cookie settings exist only from Lollipop (API 21) on.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if(android.os.Build.VERSION.SDK_INT > 7){
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // On-screen zoom buttons are always hidden; when zoomEnabled is true, pinch zoom still works.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads go to whatever app can view the URL with its MIME type; if none exists, the plain
    // URL is handed to IntentHelper.openUrl instead.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);

        try {
          startActivity(i);
        }
        catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }

      }
    });

    String navigationPage = "";
    Intent i = getIntent();
    if(i != null){
      navigationPage = i.getStringExtra("com.mivorio.dev531981.app560581.NAVIGATION_PAGE");
    }

    // A non-empty extra wins even over saved state. It is appended to the asset path string with
    // no separator, so it must carry its own leading slash, e.g. "/a.html".
    if (navigationPage != null && !navigationPage.equals("")) {
      webView.loadUrl("file:///android_asset/Htmlarchive_1614966110_fe1319723e".concat(String.valueOf(navigationPage)));
    } else if (savedInstanceState != null) {
      // Restores back/forward history and the page only when the activity is recreated without an
      // extra.
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Htmlarchive_1614966110_fe1319723e_webview_content));
    }

    // start ad
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
     // start ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the content ad into the same layout that onCreate uses.
        AdManager.loadContentAd(this, adLayout);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    // Kept so updateRefreshItem and onPageFinished can expand or collapse it; it stays null until
    // the menu exists.
    refreshItem = menu.findItem(R.id.refresh);
    // A page that started before the menu existed found refreshItem null, so the expand is
    // repeated here.
    if(loading){
      updateRefreshItem();
    }
    
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item){
    
    switch (item.getItemId())
    {
      case R.id.refresh:
        if(webView != null){
          // Reloading currentUrl rather than calling reload() means that after an error has
          // swapped in about:blank, refresh returns to the failing page and not to the blank one.
          if(currentUrl != null){
            webView.loadUrl(currentUrl);
          } else {
            webView.reload();
          }
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }


  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
    
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
     // Back steps through WebView history first; the activity handles the key only when there is
     // nothing to go back to.
     if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
         webView.goBack();
         return true;
    }
    
    return super.onKeyDown(keyCode, event);
  }
   
  
  
  @Override
  public void onDestroy() {
    // Nulled after destroy so the null checks in refresh, onSaveInstanceState, invokeWebViewMethod
    // and onKeyDown skip the dead view.
    if(webView != null){
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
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
  public void onPause() {

    super.onPause();

    // Pauses WebView timers and media through reflection; the cookie sync is stopped alongside it
    // and restarted in onResume.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();

    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a parked geolocation prompt is handled here; anything else goes to
    // the base activity.
    if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    // Location is granted only if every requested permission was granted
    boolean granted = grantResults.length > 0;
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        break;
      }
    }

    // The last argument false means the WebView does not keep this decision for the origin, so the
    // page asks again next time.
    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }
  
  @Override
  public void onResume() {
    
    super.onResume();

    // Mirrors onPause: resumes the WebView, restarts cookie sync, then marks the activity resumed.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();

    resumed = true;
  }


  @Override
  public void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    if(webView != null){
      // Saves WebView history into the same bundle that onCreate passes to restoreState.
      webView.saveState(out);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Htmlarchive_1614966110_fe1319723e_activity_title);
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
  protected boolean isDetailActivity() {
    return false;
  }

  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
    
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.mivorio.dev531981.app560581.R.array.activity_000_classes);
  }
  
  
  /**
   * Calls a public no-argument WebView method by name; a missing method, access failure or
   * exception thrown inside it is swallowed, so the call then does nothing.
   */
  private void invokeWebViewMethod( String methodName ) {
      if(webView!=null){
          try {
              Method  m = WebView.class.getMethod(methodName);
              m.invoke(webView);
          } catch (NoSuchMethodException e) {
          } catch (IllegalAccessException e) {
          } catch (InvocationTargetException e) {
          }
      }
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  // Handlers
  ////////////////////////////////////////////////////////////////////////////////////////

  final class ArchiveChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the page's estimate; an estimated 5 MB gives a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void  onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback){
      if(geolocationEnabled){

        // Both location permissions are already held, so the origin is allowed at once without
        // storing anything.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1614966110_fe1319723e.this, android.Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED &&
            android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1614966110_fe1319723e.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)  == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // Stored before asking, because the answer arrives later through
          // onRequestPermissionsResult or the dialog listeners below.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // When the system needs no rationale for either permission, the request goes straight
          // out; otherwise the app's own explanation dialog is shown first.
          boolean requestPermission = !ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1614966110_fe1319723e.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1614966110_fe1319723e.this,  android.Manifest.permission.ACCESS_COARSE_LOCATION);
          if (requestPermission) {
            ActivityCompat.requestPermissions(Htmlarchive_1614966110_fe1319723e.this, locationPermissions, 1);
          } else {
            String message = getString(R.string.location_permission_request);

            // Yes leads to the system permission request, answered in onRequestPermissionsResult;
            // No denies the origin directly.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Htmlarchive_1614966110_fe1319723e.this, locationPermissions, 1);
                    break;
                }
              }
            };

            // Dismissing the dialog with back or a tap outside counts as a denial.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            android.support.v7.app.AlertDialog.Builder builder = new  android.support.v7.app.AlertDialog.Builder (Htmlarchive_1614966110_fe1319723e.this);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.yes, listener);
            builder.setNegativeButton(android.R.string.no, listener);
            builder.setOnCancelListener(cancelListener);
            builder.create().show();
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  final class ArchiveWebViewClient extends WebViewClient {

    /**
     * Last URL routed through handleUrl or its helpers; an about:blank navigation replays it. It
     * starts empty.
     */
    String lastUrl = "";

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // The legacy and API 23 error callbacks both funnel into handleLoadError with just the
      // failing URL.
      handleLoadError(view, failingUrl);
    }

    @TargetApi (Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      int errorCode = error.getErrorCode();
      handleLoadError(view, request.getUrl().toString());
    }

    private void handleLoadError(WebView view, String failingUrl) {
      // Reacts only when the failing URL is the page currently loading, so errors for any other
      // URL are ignored.
      if(currentUrl != null && currentUrl.equals(failingUrl)){
        // The blank page replaces the browser error page; onPageStarted skips about:blank, so
        // currentUrl still names the page Retry should load.
        view.loadUrl("about:blank");

        // The dialog is shown only while the activity is in the foreground and not finishing,
        // because showing a dialog on a finishing activity can fail.
        if (resumed && !isFinishing()){
          String title = "No Internet connection";
          String message = "Please check your connection and try again.";
          new android.support.v7.app.AlertDialog.Builder (Htmlarchive_1614966110_fe1319723e.this).setTitle(title).setMessage(message)
              .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  if(currentUrl != null){
                    view.loadUrl(currentUrl);
                  }
                }
              }).setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }).create().show();
        }
      }
    }

    @Override
    public void onLoadResource(WebView view, String url) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Non-empty URLs go through handleUrl; a null or empty URL is consumed by returning true, so
      // nothing loads.
      if(url != null && !url.equals("")){
        Uri uri = Uri.parse(url);
        return handleUrl(view, uri);
      }

      lastUrl = url;
      return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    /**
     * Returns true when the URL is handled here and the WebView must not load it, and false to let
     * the WebView load it. Branches are tested in order and the first match wins. sms and smsto
     * are caught only when openExternally is false; with it true they fall to the external branch.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      if (UriHelper.isAppLink(uri)) {
        // A failed app link shows a toast but is still consumed, and it is recorded so about:blank
        // can replay it.
        if (!IntentHelper.openAppLink(Htmlarchive_1614966110_fe1319723e.this, uri) ){
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if("tel".equals(scheme)){
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.createActionUri(UriHelper.getTelNumber(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)) ){
        Uri fixedUri = IntentFactory.createActionUri(uri, 5432);
        openIntentUri(fixedUri, scheme);
        return true;
      } else if("mailto".equals(scheme) ){
        Uri fixedUri = IntentFactory.createActionUri(uri, 5418);
        startIntentWithFallback(Intent.ACTION_VIEW, fixedUri, R.string.no_email_clients_configured);
        return true;
      } else if("geo".equals(scheme) ){
        Uri fixedUri = IntentFactory.createActionUri(uri, 5418);
        startIntentWithFallback(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_map_location);
        return true;
      } else if("market".equals(scheme)) {
        Uri fixedUri = IntentFactory.createActionUri(uri, 5432);
        startIntentWithFallback(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_market_link);
        return true;
      } else if("vnd.youtube".equals(scheme) ){
        Uri fixedUri = IntentFactory.createActionUri(uri, 5383);
        startIntentWithFallback(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_url);
        return true;
      } else if(openExternally){
        // External URLs get opened in other apps
        Uri fixedUri = null;
        String fixedUrl = null;
        try{
          if (UriHelper.isUnsupportedUri(uri)) {
            lastUrl = url;
            return false;
          }
          fixedUri = IntentFactory.normalizeUri(uri);
          fixedUrl = fixedUri.toString();

          try {
            IntentHelper.openUrl(view.getContext(), fixedUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = fixedUrl;
          return true;
        }catch (Exception e) {
          // Catch most failures
        }

        if (UriHelper.isUnsupportedUri(uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(UriHelper.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
        } else if (fixedUri != null) {
          // Normalization succeeded but opening failed, so the normalized URL is shown and
          // recorded.
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
          lastUrl = fixedUrl;
          return true;
        } else {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = url;
        return true;
      } else if("file:///android_asset/webkit/".equals(url)) {
        return false;
      }else if("about:blank".equalsIgnoreCase(url)){
        // A blank page re-opens the last URL
        Uri lastUri = Uri.parse(lastUrl);
        boolean lastSpecial = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          // "mivorio" plus every scheme routed to an intent above; these are replayed through
          // handleUrl so they reopen apps and are not loaded as pages.
          lastSpecial = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
              || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
              || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
        }

        if(lastSpecial){
          handleUrl(view, lastUri);
        }else{
          view.loadUrl(lastUrl);
        }

        return true;
      }

      // An ordinary URL is recorded and left for the WebView to load.
      lastUrl = url;

      return false;
    }

    private boolean openIntentUri(Uri uri, String scheme) {
      // Recorded before trying, so about:blank replays it even when no app could open it.
      lastUrl = uri.toString();

      try {
        Intent intent = IntentHelper.createSmsIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true once the activity starts; on any failure it shows the given toast, skipped when
     * the resource id is 0, and returns false.
     */
    private boolean startIntentWithFallback(String action, Uri uri, int errorStringResId) {
      lastUrl = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if(errorStringResId != 0) {
          Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
        }
      }

      return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // A WebView whose renderer is gone can't be used again, so it is destroyed and nulled;
      // returning true tells the system the app handled the loss, so the app is not killed.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }

      return true;
    }

    @Override public void onPageFinished(WebView view, String url) {
      
      // Clears the flag that onCreateOptionsMenu checks and collapses the refresh action view that
      // onPageStarted expanded.
      loading = false;

      if(refreshItem != null){
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      // Writes the page's cookies to storage now rather than waiting for the next periodic sync.
      CookieSyncManager.getInstance().sync();

      // Clearing history after the blank error page stops the back key from stepping onto it or
      // onto the failed page.
      if(url.equals("about:blank")){
        view.clearHistory();
      }
    }
 
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // about:blank is skipped so refresh and Retry keep targeting the real page.
        if(!url.equals("about:blank")){
        currentUrl = url;
      }
      
      loading = true;
      
      updateRefreshItem();
    }

  }

  
  /**
   * Expands the refresh item's action view as a loading indicator; it does nothing until the menu
   * exists.
   */
  protected final void updateRefreshItem() {
    if(refreshItem != null){
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }
 
}
