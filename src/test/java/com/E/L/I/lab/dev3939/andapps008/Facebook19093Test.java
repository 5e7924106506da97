/*
 * Drives the Facebook19093 screen end to end under Robolectric, opening it by clicking its row in
 * HomeActivity's list. Its WebView is read and driven through ShadowWebView. Tests feed URLs to
 * the installed WebViewClient's shouldOverrideUrlLoading, fire page and download callbacks by
 * hand, press keys, click menu items and recreate the activity. They then check the loaded URLs,
 * the started intents and the toasts. Started intents come from the application's shadow queue,
 * and each read takes one off it.
 */
package com.E.L.I.lab.dev3939.andapps008;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Facebook19093Test {

    /**
     * The URL the screen loads when no navigation page extra is given.
     */
    private static final String PAGE = "https://www.facebook.com/facebook";
    private final Application app = RuntimeEnvironment.getApplication();

    // opens the screen the way a user does: its row in the home list
    private ActivityController<Facebook19093> open(String navigationPage) {
        // Position 0 of the home list must start this screen; the intent it started is reused, so
        // the component and extras match a real tap.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (navigationPage != null) {
            // The extra is added to the captured intent, so the screen is built from the home
            // screen's own intent plus this page path.
            intent.putExtra("com.E.L.I.lab.dev3939.andapps008.NAVIGATION_PAGE", navigationPage);
        }
        ActivityController<Facebook19093> controller = Robolectric.buildActivity(Facebook19093.class, intent).setup();
        // Runs the tasks posted during setup, so the first load has reached the WebView before the
        // test checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ShadowWebView web(Facebook19093 activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    private static boolean follow(Facebook19093 activity, String url) {
        ShadowWebView web = web(activity);
        // True means the client handled the URL itself; false means the WebView is left to load
        // it.
        return web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns; null means nothing has been started since the
        // last call.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensFromHomeLoadsPageAndUpReturnsHome() {
        Facebook19093 activity = open(null).get();
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
        assertEquals(app.getString(R.string.Facebook19093_activity_title), activity.getTitle().toString());

        // Up in the action bar is expected to start HomeActivity and finish this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReloadsAndShowsTheLoadingAnimation() {
        Facebook19093 activity = open(null).get();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // onPageStarted expands the refresh action view and onPageFinished collapses it; the test
        // calls both directly instead of loading a page.
        assertEquals(1, web(activity).getReloadInvocations());

        web(activity).getWebViewClient().onPageStarted(activity.webView, PAGE, null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        web(activity).getWebViewClient().onPageFinished(activity.webView, PAGE);
        assertFalse(activity.refreshItem.isActionViewExpanded());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        Facebook19093 activity = open(null).get();
        // With two history entries, only the first back press has a page to return to.
        web(activity).pushEntryToHistory(PAGE);
        web(activity).pushEntryToHistory(PAGE + "/photos");

        pressBack(activity);
        // After one goBack the shadow history is at its first entry, so the second press has
        // nowhere to go back to and finishes the activity.
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertEquals(1, web(activity).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Facebook19093 activity) {
        // A full key press, down then up, as a hardware key delivers it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void otherAppLinksGoToTheirAppsOrShowWhyNot() {
        Facebook19093 activity = open(null).get();
        // Each row holds the url, the expected action, the expected data and the name of the
        // string toasted when no app handles it; the tel row expects the spaces and parentheses
        // dropped and the + escaped as %2B.
        String[][] links = {
                // url, intent action, intent data, message with no app
                {"tel:+1 (555) 123-4567", Intent.ACTION_DIAL, "tel:%2B15551234567", "dialer_not_available"},
                {"sms:5551234", Intent.ACTION_SENDTO, "sms:5551234", "no_app_found_to_open_url"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", "no_email_clients_configured"},
                {"geo:45.5,-73.6", Intent.ACTION_VIEW, "geo:45.5,-73.6", "no_app_found_to_open_map_location"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "no_app_found_to_open_url"},
        };
        for (String[] link : links) {
            // Robolectric does not check activities by default, so every started intent is
            // recorded and each link is expected to be handed off.
            assertTrue(follow(activity, link[0]));
            Intent intent = nextStarted();
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[2], intent.getDataString());
        }

        // With checkActivities(true), starting an intent that nothing resolves throws
        // ActivityNotFoundException; the screen is expected to catch it and toast the matching
        // message.
        shadowOf(app).checkActivities(true);
        for (String[] link : links) {
            assertTrue(follow(activity, link[0]));
            assertNull(nextStarted());
            // Looks up the message by name at run time, so a renamed string resource fails here
            // and not at compile time.
            int message = app.getResources().getIdentifier(link[3], "string", app.getPackageName());
            assertEquals(link[0], app.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // a web page stays in the WebView
        assertFalse(follow(activity, PAGE + "/about"));
    }

    @Test
    public void appLinkOpensInItsAppElseSaysItFailed() throws Exception {
        Facebook19093 activity = open(null).get();
        // A custom-scheme link that nothing resolves at first, so the failure toast includes the
        // link.
        String link = "andromo://open/screen";
        assertTrue(follow(activity, link));
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.failed_to_open_url, link), ShadowToast.getTextOfLatestToast());

        ResolveInfo otherApp = new ResolveInfo();
        otherApp.activityInfo = new ActivityInfo();
        otherApp.activityInfo.packageName = "other.app";
        otherApp.activityInfo.name = "other.app.Main";
        // Registers a resolver for ACTION_VIEW on exactly this URI, so the second try resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), otherApp);
        assertTrue(follow(activity, link));
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());

        // about:blank right after it routes the same link again, not as a page
        assertTrue(follow(activity, "about:blank"));
        // The link is started again, and the WebView's last loaded URL is still PAGE, so
        // about:blank was never loaded.
        assertEquals(link, nextStarted().getDataString());
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
    }

    @Test
    public void downloadHandsUrlAndTypeToAnotherApp() {
        Facebook19093 activity = open(null).get();
        String file = "https://example.com/menu.pdf";
        // The arguments are url, user agent, content disposition, mime type and length; the
        // handoff intent should carry the url as data and the mime type as type.
        web(activity).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 1000);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(file, intent.getDataString());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void navigationPageLoadsFromAssetsButNotFromOutside() {
        // A path starting with / is resolved inside the screen's asset folder.
        Facebook19093 activity = open("/index.html").get();
        assertEquals("file:///android_asset/Facebook19093/index.html", web(activity).getLastLoadedUrl());

        // A path that climbs out with .. is refused, and the default PAGE loads instead.
        activity = open("/../../databases/app.db").get();
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
    }

    @Test
    public void rotationKeepsThePage() {
        ActivityController<Facebook19093> controller = open(null);
        // The pushed entry changes the last URL; after recreate, the new instance should restore
        // it instead of loading PAGE again.
        web(controller.get()).pushEntryToHistory(PAGE + "/photos");
        controller.recreate();
        assertEquals(PAGE + "/photos", web(controller.get()).getLastLoadedUrl());
    }
}
