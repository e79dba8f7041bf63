/*
 * Shows bundled archive pages in a WebView: a page named in the launch intent is loaded from the
 * app's asset folder, otherwise saved state is restored or a configured URL is loaded.
 * ArchiveWebViewClient decides per navigation whether the WebView loads it or whether an intent
 * for another app is launched (app links, tel, sms, mailto, geo, market, vnd.youtube). It also
 * drives the refresh indicator and turns a load error on the current page into a blank page with a
 * retry dialog. lastUrl, lastHandledUrl, pageLoading and resumed are shared between the clients,
 * the menu and the lifecycle callbacks. ArchiveChromeClient parks a geolocation prompt in
 * geoCallback and geoOrigin while runtime permission is requested, and onRequestPermissionsResult
 * answers it.
 */
package com.mivorio.dev531981.app560581;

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

public class Htmlarchive_1614966246_273415ce3c extends MivorioActivity {


	/**
	 * -1 means no color chosen yet; onCreate replaces it with AppDefaults.getDefaultIndex.
	 */
	int themeColor = -1;

	/**
	 * URL of the last page that started loading, ignoring about:blank; the error dialog matches
	 * failures against it, and Retry and the refresh item reload it.
	 */
	private String lastUrl;
	private int unusedIndex = -1;

	/**
	 * When true, sms/smsto links skip their own branch, and any URL not caught by an earlier
	 * scheme is opened by another app instead of loading in the WebView.
	 */
	private boolean useExternalHandling = false;
	private boolean pageLoading = false;
	/**
	 * True between onResume and onPause; the error dialog is only built while this is true.
	 */
	private boolean resumed;

	/**
	 * Read in onCreate to turn on WebView geolocation; while false the chrome client denies every
	 * location prompt.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	private static final int REQUEST_LOCATION = 1;
	private static String[] permissionsLocation = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Pending geolocation request, kept while the runtime permission dialog is up;
	 * onRequestPermissionsResult answers it and resets both fields to null.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	private static ParentChecker platformHelper = new ParentChecker();

	/**
	 * Calls a public no-argument WebView method by name through reflection, ignoring lookup,
	 * access and invocation failures so the lifecycle callback carries on; does nothing once
	 * webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}

		Class<WebView> webViewClass = WebView.class;
		Method method;
		try {
			method = webViewClass.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Htmlarchive_1614966246_273415ce3c_activity_title);
	}	

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Set in onCreate; nulled in onDestroy and when the render process is gone, so every later use
	 * checks for null.
	 */
	WebView webView;
	@Override
	public void onDestroy(){
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	MenuItem refreshItem;

	/**
	 * An expanded refresh action view marks a load in progress; onPageFinished collapses it. Runs
	 * from onPageStarted and from onCreateOptionsMenu when the menu appears mid-load.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first; default back handling runs only when there is
	    // no earlier page.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);	
	}

	

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (themeColor == -1) {
            themeColor = AppDefaults.getDefaultIndex(this);
        }
		
    	setToolbarTitle(R.string.Htmlarchive_1614966246_273415ce3c_activity_title);

    	

		// The sync manager instance must exist before CookieSyncManager.getInstance() is used in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);
	    webView = ((WebView)findViewById(R.id.webView1));

	    webView.setWebChromeClient(new ArchiveChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

	    webView.setWebViewClient(new ArchiveWebViewClient());
	    
	    

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);		    	
    	webView.getSettings().setDatabaseEnabled(true);
    	webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    	webView.getSettings().setDomStorageEnabled(true);
	    // Mixed content mode and third-party cookies are set only from Lollipop on.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
	    if (Build.VERSION.SDK_INT > 7) {
	    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
	    // zoomEnabled drives all five zoom and viewport settings together; on-screen zoom buttons
	    // stay hidden while pinch zoom follows the flag.
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);


		// Downloads are handed to another app as ACTION_VIEW with the URL and MIME type; if no
		// activity accepts that, IntentHelper.openUrl gets the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		            startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}		        
		    }
		});


	    
	    String pageName = "";
	    
	    Intent intent = getIntent();
	    if (intent != null) {
	    	// getStringExtra returns null when the extra is absent; the check below treats null
	    	// and "" alike.
	    	pageName = intent.getStringExtra("com.mivorio.dev531981.app560581.NAVIGATION_PAGE");
	    }	    
	    if (pageName == null || pageName.equals("")) {
    	    if (savedInstanceState != null) {
    	    	webView.restoreState(savedInstanceState);
    	    } else {
    	    	String url = getString(R.string.Htmlarchive_1614966246_273415ce3c_webview_content);
	    	    webView.loadUrl(url);
    	    }
	    } else {
	    	String url = "file:///android_asset/Htmlarchive_1614966246_273415ce3c" + pageName;
	    	webView.loadUrl(url);
	    }	    
	    
	    // The content ad is loaded here and again in onDelayedAdLoad.
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));		
		
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));		
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean isParentReachable() {
		return platformHelper.isReachable(this, "material");
	}
	
	/**
	 * Routes navigations and tracks load state. lastHandledUrl holds the last URL routed by
	 * handleUrl or a launch helper, and is reused when the page asks to navigate to about:blank.
	 */
	final class ArchiveWebViewClient extends WebViewClient {

        String lastHandledUrl = "";

        @Override
        public void onLoadResource(WebView view, String url){
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	pageLoading = false;
        	if (refreshItem != null) {
        		// Collapsing the action view ends the loading indicator that onPageStarted
        		// expanded.
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        	}
            CookieSyncManager.getInstance().sync();
            // When the blank placeholder from an error finishes, WebView history is cleared,
            // dropping the back entries that led to it.
            if (url.equals("about:blank")) {
            	view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps lastUrl on the failed page after an error swaps in the
            // blank page, so Retry and refresh reload the real page.
            if (!url.equals("about:blank")) lastUrl = url;
            pageLoading = true;
        	updateRefreshItem();
        }

        @SuppressWarnings("deprecation")
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// Both error callbacks feed showErrorDialog; the request-based one also reports
        	// subresource failures, which the lastUrl match filters out.
        	showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showErrorDialog(view, request.getUrl().toString());
        }

        private void showErrorDialog(final WebView view, String failingUrl) {
        	
	        // Only show the dialog if the error belongs to the page last started.
	        if (lastUrl != null && lastUrl.equals(failingUrl)) {
	        	// The page is blanked even when no dialog follows because the activity is paused
	        	// or finishing.
	        	view.loadUrl("about:blank");
	        	if (resumed && !isFinishing()) {
	        		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1614966246_273415ce3c.this);
		    		builder.setTitle("No Internet connection");
		    		builder.setMessage("Please check your connection and try again.");
		    		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				    	public void onClick(final DialogInterface dialog, int which) {
				    		// lastUrl still names the failed page here, since the blank load did
				    		// not overwrite it.
				    		if (lastUrl != null) {
				    			view.loadUrl(lastUrl);
				    		}
				    	}
				    });
		    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    	public void onClick(final DialogInterface dialog, int which) {
				    		dialog.dismiss();
				    	}
				    });
		    		builder.create().show();	
	        	}	        	
	        }
        }
        
        @Override
        @SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is consumed so the WebView loads nothing.
        	if (url == null || url.equals("")) {
        		lastHandledUrl = url;
        		return true;
        	}
        	Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

		/**
		 * Returns true when the navigation was handled here and the WebView must not load it,
		 * false to let it load. App links are tested first, then fixed schemes, then external
		 * mode, then in-place loading; each handled branch records lastHandledUrl.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			
        	String scheme = uri.getScheme();
        	String urlString = uri.toString();
			if (UriHelper.isAppLink(uri)) {
				// Whether or not the app link opens, the navigation is consumed; failure only adds
				// a toast.
				if (IntentHelper.openAppLink(Htmlarchive_1614966246_273415ce3c.this, uri)) {
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}				
				lastHandledUrl = uri.toString();
	            return true;
			} else if ("tel".equals(scheme)) {				
				launchIntent(Intent.ACTION_DIAL, IntentFactory.createActionUri(UriHelper.getTelNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {				
				launchExternalIntent(IntentFactory.createActionUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createActionUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createActionUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createActionUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createActionUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandling) {				
				Uri appUri = null;
				String appUrl = null;
				try {
					if (UriHelper.isUnsupportedUri(uri)) {
						lastHandledUrl = urlString;
						return false;
					}					
					appUri = IntentFactory.normalizeUri(uri);
					appUrl = appUri.toString();
					try { //Fallback
						IntentHelper.openUrl(view.getContext(), appUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastHandledUrl = appUrl;
					return true;
				} catch (Exception e) {
					if (UriHelper.isUnsupportedUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(UriHelper.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (appUri != null) { 
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayString(appUri)), Toast.LENGTH_SHORT).show();
						lastHandledUrl = appUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastHandledUrl = urlString;
					return true;
				}
			} else {				
				// This asset URL loads in the WebView unchanged and is not recorded.
				if ("file:///android_asset/webkit/".equals(urlString)) {
		    		return false;
		    	} else if ("about:blank".equalsIgnoreCase(urlString)) {
		    		uri = Uri.parse(lastHandledUrl);
		    		boolean appOnly = false;
		    		if (uri != null) {
		    			String scheme2 = uri.getScheme();
		    			appOnly = ("mivorio".equals(scheme2) || 
		    						"tel".equals(scheme2) || 
		    						"mailto".equals(scheme2) || 
		    						"geo".equals(scheme2) || 
		    						"market".equals(scheme2) || 
		    						"vnd.youtube".equals(scheme2) || 
				    				"sms".equals(scheme2) || "smsto".equals(scheme2));
		    		}
		    		if (appOnly) {
		    			handleUrl(view, uri);
		    		} else {
		    			view.loadUrl(lastHandledUrl);
		    		}
		    		return true;
		    	} else {
		        	lastHandledUrl = urlString;
		            return false;
		    	}
			}
		}


		/**
		 * Records the URI before starting, so the about:blank branch can reuse it even if the
		 * launch fails. Any exception shows errorMsgId as a toast unless it is 0; returns whether
		 * an activity started.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMsgId) {
			lastHandledUrl = uri.toString();
			try {
				Intent newIntent = new Intent(action, uri);
				startActivity(newIntent);
				return true;
			} catch (Exception e) {
				if (errorMsgId != 0) {
					Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same pattern for SMS: IntentHelper builds the intent from the URI and scheme, and any
		 * failure shows a generic no-app toast.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastHandledUrl = uri.toString();
			try {
				Intent newIntent = IntentHelper.createSmsIntent(uri, scheme);
				startActivity(newIntent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

        
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        	// The dead WebView is destroyed and nulled so later lifecycle and menu calls skip it.
        	if (webView != null) {
        		webView.destroy();
        		webView = null;
        	}
        	// Returning true tells the system the app handled the renderer loss, so the app
        	// process is not killed.
        	return true;
        }        
        
    	@Override
    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    	    return super.shouldInterceptRequest(view, url);
    	}

        
	};


	/**
	 * Answers database quota requests and location prompts from page content.
	 */
	final class ArchiveChromeClient extends WebChromeClient {

        @Override
        @SuppressWarnings("deprecation")
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
                long currentQuota, long estimatedSize, long totalUsedQuota, 
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Denied outright when geolocation is off. With both permissions already granted it is
			// allowed at once. Otherwise the callback is parked and permission is requested, after
			// a rationale dialog if the system asks for one. The false retain argument means the
			// answer is not remembered for the origin.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1614966246_273415ce3c.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1614966246_273415ce3c.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			geoCallback = callback;
			geoOrigin = origin;

			// Check Permissions Now
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1614966246_273415ce3c.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1614966246_273415ce3c.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Permission has not been granted and must be requested.
				ActivityCompat.requestPermissions(Htmlarchive_1614966246_273415ce3c.this, permissionsLocation, REQUEST_LOCATION);
			} else {
				String message = getString(R.string.location_permission_request);

				// BUTTONS
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining in the rationale dialog denies the parked origin.
								geoCallback.invoke(geoOrigin, false, false);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								//Ask for permission interactively
								ActivityCompat.requestPermissions(Htmlarchive_1614966246_273415ce3c.this, permissionsLocation, REQUEST_LOCATION);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the rationale dialog counts as a denial.
						geoCallback.invoke(geoOrigin, false, false);
					}
				};

				// DIALOG
				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1614966246_273415ce3c.this);
				alertDialogBuilder
						.setMessage(message)
						.setPositiveButton(android.R.string.yes, listener)
						.setNegativeButton(android.R.string.no, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
			}

    	}
    }
	

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Prevent background processors from continued running
		invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume; clearing resumed stops error
		// dialogs from being built meanwhile.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Allow processors to run again
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The bundle written here is what onCreate restores when the intent names no page.
			webView.saveState(outState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// The refresh item is cached for the loading indicator; if the menu appears while a page
		// is loading, the indicator is expanded at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case R.id.refresh:
	            if (webView != null) {
	            	// lastUrl is preferred because after an error the WebView shows about:blank
	            	// and reload() would only reload the blank page; reload() is used before any
	            	// page has started.
	            	if (lastUrl != null) {
	                	webView.loadUrl(lastUrl);
	            	} else {
	                	webView.reload();	            		
	            	}
	            }

				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handled only while a prompt is parked. permit is true only if there is at least one
        // result and every one is granted: {GRANTED, DENIED} gives false, and an empty array from
        // an interrupted request also denies.
        if (requestCode == REQUEST_LOCATION && geoCallback != null && geoOrigin != null) {
            boolean permit = false;
            if (grantResults.length > 0) {
                permit = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        permit = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, permit, false);
            // Clearing the parked prompt keeps a later result from answering a stale callback.
            geoCallback = null;
            geoOrigin = null;
            return;
        } 
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
	
}
