/*
 * Robolectric tests, run once for each web archive screen, that open the screen from home through
 * AppDriver and check what its WebView does. They cover the asset URL it loads, how its
 * WebViewClient sends each link kind to another app or to a screen of this app, and the toasts
 * shown when no app can take a link. They also cover the geolocation answer, the refresh spinner
 * and the retry dialog after a page load error. Links reach shouldOverrideUrlLoading directly
 * through a hand-built WebResourceRequest, and page start, finish and error callbacks are called
 * by hand. Each test begins from AppDriver.setUp.
 */
package com.mivorio.dev531981.app560581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The three web archive screens: the bundled page, its links, geolocation and refresh. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HtmlScreenTest {
    /**
     * The order matters: screens() pairs each entry with the one after it and wraps, so the last
     * screen's next is the first.
     */
    private static final String[] SCREENS = {"Htmlarchive_1614966110_fe1319723e", "Htmlarchive_1614966211_78bcf0d0a4",
            "Htmlarchive_1614966246_273415ce3c"};
    /**
     * A page URL outside the app: follow returns false for it, so the WebView is left to load it,
     * and refresh reloads it.
     */
    private static final String WEB = "http://localhost:8765/7.html";
    /** Each kind of link on the pages: link, the intent it starts (action, data, extra), the message without an app. */
    private static final String[][] LINKS = {
            {"mailto:listener@example.com?subject=Hello", "android.intent.action.VIEW mailto:listener@example.com?subject=Hello null", "No email app is set up"},
            {"tel:+15555550100", "android.intent.action.DIAL tel:+15555550100 null", "No phone app is available"},
            {"sms:+15555550100?body=Hello", "android.intent.action.SENDTO sms:+15555550100 Hello", "No app found to open the link"},
            {"smsto:+15555550100", "android.intent.action.SENDTO smsto:+15555550100 null", "No app found to open the link"},
            {"market://details?id=com.mivorio.dev531981.app560581", "android.intent.action.VIEW market://details?id=com.mivorio.dev531981.app560581 null", "No app found to open the store link"},
            {"geo:0,0?q=Radio", "android.intent.action.VIEW geo:0,0?q=Radio null", "No app found to open the map location"},
            {"vnd.youtube:placeholder", "android.intent.action.VIEW vnd.youtube:placeholder null", "No app found to open the link"}};

    private final String screen;
    private final String next;

    /**
     * For three screens this yields (0,1), (1,2) and (2,0); for i = 2, (2 + 1) % 3 = 0.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> out = new ArrayList<Object[]>();
        for (int i = 0; i < SCREENS.length; i++) {
            out.add(new Object[] {SCREENS[i], SCREENS[(i + 1) % SCREENS.length]});
        }
        return out;
    }

    public HtmlScreenTest(String screen, String next) {
        this.screen = screen;
        this.next = next;
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent, which is what lets the no-app case produce its toasts.
        shadowOf(AppDriver.app()).checkActivities(true);
    }

    @Test
    public void showsTheBundledPageWithItsLinks() throws Exception {
        // Each screen loads index.html from its own folder under the app's assets.
        Activity a = open();
        assertEquals("file:///android_asset/" + screen + "/index.html", web(a).getLastLoadedUrl());
    }

    @Test
    public void eachLinkStartsItsIntentInAnotherApp() {
        Activity a = open();
        // One outside activity gets an intent filter for each link's action and scheme, so every
        // link resolves to it and none fails.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Handler");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(other);
        for (String[] link : LINKS) {
            // The action is the first word of the expected text, e.g. android.intent.action.DIAL
            // for the tel: link.
            Intent expected = new Intent(link[1].split(" ")[0], Uri.parse(link[0]));
            IntentFilter filter = new IntentFilter(expected.getAction());
            // Implicit startActivity resolution only matches filters that carry the default
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(expected.getScheme());
            shadowOf(a.getPackageManager()).addIntentFilterForActivity(other, filter);
        }
        for (String[] link : LINKS) {
            // True means the client handled the link itself instead of letting the WebView load
            // it.
            assertTrue(link[0], follow(a, link[0]));
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(link[1], started.getAction() + " " + Uri.decode(started.getDataString()) + " " + started.getStringExtra("sms_body"));
        }
        assertTrue(follow(a, "mivorio://" + next + "/index.html"));
        Intent page = shadowOf(a).getNextStartedActivity();
        // substring(1) drops the leading dot of the short class name, so ".X" becomes "X".
        assertEquals(next, page.getComponent().getShortClassName().substring(1));
        assertEquals("file:///android_asset/" + next + "/index.html", web(AppDriver.start(page)).getLastLoadedUrl());
        // The same scheme also reaches a radio screen by its name.
        assertTrue(follow(a, "mivorio://Radio160478"));
        assertEquals(".Radio160478", shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
        // Plain http links are not overridden and start nothing.
        assertFalse(follow(a, WEB));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void eachLinkWithoutAnAppShowsItsMessage() {
        // No outside handler is registered here, so every link fails to start and the client still
        // returns true and shows its message.
        Activity a = open();
        for (String[] link : LINKS) {
            // Clearing the toasts before each link makes the latest toast belong to that link
            // alone.
            ShadowToast.reset();
            assertTrue(link[0], follow(a, link[0]));
            assertEquals(link[0], link[2], ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        assertTrue(follow(a, "mivorio://Nowhere"));
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void geolocationPromptIsAnswered() {
        Activity a = open();
        List<String> answers = new ArrayList<String>();
        // The callback records origin, allow and retain as one string, so a single "false false"
        // answer means denied and not remembered.
        web(a).getWebChromeClient().onGeolocationPermissionsShowPrompt(WEB, (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        // geolocationEnabled is false in each screen's code: the page is denied and no permission is asked.
        assertEquals(Collections.singletonList(WEB + " false false"), answers);
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void refreshReloadsTheCurrentPageWithTheSpinner() throws Exception {
        Activity a = open();
        ShadowWebView web = web(a);
        WebView view = (WebView) a.findViewById(R.id.webView1);
        WebViewClient client = web.getWebViewClient();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        client.onPageStarted(view, WEB, null);
        client.onPageFinished(view, WEB);
        a.onOptionsItemSelected(refresh);
        assertEquals(WEB, web.getLastLoadedUrl());
        client.onPageStarted(view, WEB, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(view, WEB);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void failedPageLoadOffersRetry() {
        Activity a = open();
        ShadowWebView web = web(a);
        WebView view = (WebView) a.findViewById(R.id.webView1);
        WebViewClient client = web.getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        client.onPageStarted(view, WEB, null);
        // request() marks every URL as main frame, so only its URL tells this logo error apart
        // from the page error that follows.
        client.onReceivedError(view, request(WEB + "/logo.png"), error);
        assertNull(ShadowDialog.getLatestDialog());
        client.onReceivedError(view, request(WEB), error);
        assertEquals("about:blank", web.getLastLoadedUrl());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reload runs only once pending work is pumped.
        AppDriver.pump();
        assertEquals(WEB, web.getLastLoadedUrl());
    }

    private Activity open() {
        return AppDriver.open(AppDriver.home(), screen);
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView1));
    }

    /**
     * Returns the client's override decision for a URL, as a link tap would ask it.
     */
    private static boolean follow(Activity a, String url) {
        WebView view = (WebView) a.findViewById(R.id.webView1);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url));
    }

    /**
     * A fixed GET request with a gesture, in the main frame, not a redirect and without headers;
     * only the URL varies.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
