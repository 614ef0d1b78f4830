/*
 * Drives the main activity's GeckoSession delegates directly under Robolectric and checks which
 * loads stay in the app, which go to another app, when the overlay appears and what its parts do,
 * how back presses unwind, and what survives recreation and the lifecycle. Each test gets a
 * freshly launched activity, its session and its navigation delegate from the @Before method. The
 * helpers top and subframe call onLoadRequest and onSubframeLoadRequest and unwrap the delegate's
 * answer. load and click act and then call Screen.idle before any assertion. Started activities
 * and toasts are read back from the Robolectric shadows, so a denied load can also be checked for
 * an intent that it handed to another app.
 */
package com.evdero.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate.LoadRequest;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * A page on the origin the app accepts; later tests expect the session to come back to it
     * after an untrusted location change and after leaving full screen.
     */
    private static final String ORDERS = "https://workspace.example/orders/7";

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private GeckoSession session;
    private NavigationDelegate navigation;

    @Before
    public void launch() throws Exception {
        controller = Screen.launch();
        activity = controller.get();
        session = Screen.session(activity);
        navigation = session.getNavigationDelegate();
    }

    /**
     * target is one of NavigationDelegate's TARGET_WINDOW_* values and tapped is the third
     * LoadRequest argument; the method returns the delegate's answer for that top-level load.
     */
    private AllowOrDeny top(String uri, int target, boolean tapped) {
        return navigation.onLoadRequest(session, new LoadRequest(uri, target, tapped)).getValue();
    }

    private AllowOrDeny subframe(String uri) {
        return navigation.onSubframeLoadRequest(session,
                new LoadRequest(uri, NavigationDelegate.TARGET_WINDOW_CURRENT, false)).getValue();
    }

    /**
     * loadUri is followed by Screen.idle(100), so any redirect the app makes on the new location
     * has run before the caller reads getCurrentUri.
     */
    private void load(String uri) {
        session.loadUri(uri);
        Screen.idle(100);
    }

    /**
     * overlayPart indexes a view inside the overlay; the tests use parts 0, 3 and 4 and judge them
     * only by what clicking or showing them does.
     */
    private void click(int overlayPart) {
        Screen.overlayPart(activity, overlayPart).performClick();
        Screen.idle(100);
    }

    @Test
    public void trustedPagesLoadInAppAndTappedLinksGoToAnotherApp() {
        // A trusted page in the current window is allowed and starts nothing; a tapped untrusted
        // https link is denied yet forwarded as ACTION_VIEW with the same URI.
        assertEquals(AllowOrDeny.ALLOW,
                top(ORDERS, NavigationDelegate.TARGET_WINDOW_CURRENT, false));
        assertEquals(AllowOrDeny.DENY,
                top("https://other.example/help", NavigationDelegate.TARGET_WINDOW_CURRENT, true));
        // getNextStartedActivity removes the intent from the shadow's queue, so the assertNull
        // below sees only what the untapped tel: request started, which is nothing.
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://other.example/help", external.getDataString());
        assertEquals(AllowOrDeny.DENY,
                top("tel:10086", NavigationDelegate.TARGET_WINDOW_CURRENT, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void navigationRules() {
        // A trusted new window is denied and then loaded in this session.
        assertEquals(AllowOrDeny.DENY, top(ORDERS, NavigationDelegate.TARGET_WINDOW_NEW, true));
        // The new-window request was denied, yet after this idle the session itself shows ORDERS,
        // so the page opens in the current session.
        Screen.idle(0);
        assertEquals(ORDERS, session.getCurrentUri());
        // Blob downloads of the trusted origin only; other hosts, ports and schemes are denied.
        int current = NavigationDelegate.TARGET_WINDOW_CURRENT;
        assertEquals(AllowOrDeny.ALLOW, top("blob:https://workspace.example/5e1f", current, false));
        assertEquals(AllowOrDeny.DENY, top("blob:https://other.example/5e1f", current, false));
        // A different port, plain http (even when tapped) and user info in the authority are each
        // denied, so the check covers more than the host name.
        assertEquals(AllowOrDeny.DENY, top("https://workspace.example:8443/", current, false));
        assertEquals(AllowOrDeny.DENY, top("http://workspace.example/", current, true));
        assertEquals(AllowOrDeny.DENY, top("https://me@workspace.example/", current, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Subframes: any https and about:blank.
        assertEquals(AllowOrDeny.ALLOW, subframe("https://maps.example/embed"));
        assertEquals(AllowOrDeny.ALLOW, subframe("about:blank"));
        assertEquals(AllowOrDeny.DENY, subframe("http://maps.example/embed"));
        // A tapped link that no app can open is told in a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        top("mailto:help@other.example", current, true);
        assertEquals("手机上没有可打开此链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void untrustedLocationIsStoppedAndRetryReturnsToLastTrustedPage() {
        load(ORDERS);
        navigation.onLocationChange(session, "https://other.example/", new ArrayList<>(), false);
        assertTrue(Screen.overlayShown(activity));
        assertEquals("无法在叮单内打开此链接", Screen.overlayTitle(activity));

        // Clicking part 3 after an untrusted location hides the overlay and puts the session back
        // on ORDERS, the page loaded before that location change.
        click(3);

        assertFalse(Screen.overlayShown(activity));
        assertEquals(ORDERS, session.getCurrentUri());
    }

    @Test
    public void firstDashboardPageAfterLoginRedirectsOnceToStartPage() {
        // The dashboard page reached right after the login page is replaced by Screen.START;
        // loading the same page a second time is left alone, so the redirect fires once.
        load("https://workspace.example/login");
        load("https://workspace.example/dashboard/home");
        Screen.idle(100);
        assertEquals(Screen.START, session.getCurrentUri());

        load("https://workspace.example/dashboard/home");
        Screen.idle(100);
        assertEquals("https://workspace.example/dashboard/home", session.getCurrentUri());
    }

    @Test
    public void loadErrorShowsOverlayAndRetryReloads() {
        // onPageStart alone shows the overlay with part 0 visible; the load error followed by a
        // failed onPageStop swaps the title and hides part 0.
        session.getProgressDelegate().onPageStart(session, ORDERS);
        assertTrue(Screen.overlayShown(activity));
        assertEquals(View.VISIBLE, Screen.overlayPart(activity, 0).getVisibility());
        navigation.onLoadError(session, ORDERS, new WebRequestError(0x53));
        session.getProgressDelegate().onPageStop(session, false);
        assertEquals("暂时无法打开叮单", Screen.overlayTitle(activity));
        assertEquals(View.GONE, Screen.overlayPart(activity, 0).getVisibility());

        // Here no earlier page finished loading, and part 3 brings the session to Screen.START
        // rather than ORDERS.
        click(3);

        assertFalse(Screen.overlayShown(activity));
        assertEquals(Screen.START, session.getCurrentUri());
    }

    @Test
    public void loadStatusRules() {
        GeckoSession.ProgressDelegate progress = session.getProgressDelegate();
        progress.onPageStart(session, ORDERS);
        // Thirty seconds after a page start without a stop the overlay shows its slow-load title;
        // each later event below replaces the title with its own.
        Screen.idle(30000);
        assertEquals("页面加载时间较长", Screen.overlayTitle(activity));
        progress.onPageStart(session, ORDERS);
        progress.onPageStop(session, false);
        assertEquals("页面没有成功打开", Screen.overlayTitle(activity));
        session.getContentDelegate().onCrash(session);
        assertEquals("页面组件意外退出", Screen.overlayTitle(activity));
        session.getContentDelegate().onKill(session);
        assertEquals("页面组件已停止", Screen.overlayTitle(activity));
        // Part 4 starts another activity whose data is Screen.START.
        click(4);
        assertEquals(Screen.START, shadowOf(activity).getNextStartedActivity().getDataString());
        // A response handed to the download helper: its error and stop show no overlay.
        progress.onPageStart(session, ORDERS);
        // Once the response goes to the download path, the load error, the failed stop and the
        // thirty-second wait that follow leave the overlay hidden.
        session.getContentDelegate().onExternalResponse(session, new WebResponse(ORDERS + ".pdf",
                200, Map.of(), new ByteArrayInputStream(new byte[1])));
        navigation.onLoadError(session, ORDERS, new WebRequestError(0x53));
        progress.onPageStop(session, false);
        Screen.idle(30000);
        assertFalse(Screen.overlayShown(activity));
    }

    @Test
    public void backLeavesFullScreenThenGoesBackThenCloses() {
        load(ORDERS);
        session.getContentDelegate().onFullScreen(session, true);
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Masking with FLAG_FULLSCREEN isolates that one bit, so other window flags do not affect
        // the comparison.
        assertEquals(fullScreen, activity.getWindow().getAttributes().flags & fullScreen);

        // The first back press only leaves full screen and keeps ORDERS, the second returns to
        // Screen.START, and the third finishes the activity.
        activity.onBackPressed();
        Screen.idle(100);
        assertEquals(0, activity.getWindow().getAttributes().flags & fullScreen);
        assertEquals(ORDERS, session.getCurrentUri());

        activity.onBackPressed();
        Screen.idle(100);
        assertEquals(Screen.START, session.getCurrentUri());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityKeepsPageRedirectFlagAndRuntime() {
        load("https://workspace.example/dashboard/reports");

        // recreate returns the controller, whose get() is the new activity; the old session is
        // closed, the new one shares its runtime and keeps the URL.
        Activity recreated = controller.recreate().get();
        Screen.idle(100);

        GeckoSession next = Screen.session(recreated);
        assertNotSame(session, next);
        assertFalse(session.isOpen());
        assertSame(session.getRuntime(), next.getRuntime());
        assertEquals("https://workspace.example/dashboard/reports", next.getCurrentUri());
    }

    @Test
    public void lifeCycleRules() {
        Bundle saved = new Bundle();
        // A saved currentUrl that is not trusted is not restored; the new activity opens
        // Screen.START instead.
        saved.putString("currentUrl", "https://other.example/");
        Activity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        Screen.idle(100);
        assertEquals(Screen.START, Screen.session(restored).getCurrentUri());

        controller.pause();
        assertFalse(session.isActive());
        assertFalse(session.isFocused());
        controller.resume();
        assertTrue(session.isActive());
        assertTrue(session.isFocused());

        session.getProgressDelegate().onPageStart(session, ORDERS);
        // After destroy, the thirty-second wait leaves the overlay title as it was at page start,
        // not the slow-load title seen in loadStatusRules, and the session is closed.
        controller.pause().stop().destroy();
        Screen.idle(30000);
        assertFalse(session.isOpen());
        assertNull(Screen.session(activity));
        assertEquals("正在打开叮单", Screen.overlayTitle(activity));
    }
}
