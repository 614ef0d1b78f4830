package com.evdero.mobile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its Android host and prints what the screen shows; the
 * README's start command runs it (mvn -q test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = Screen.launch().get();
        System.out.println("status overlay: " + (Screen.overlayShown(activity) ? "shown" : "hidden"));
        System.out.println("overlay title: " + Screen.overlayTitle(activity));
        System.out.println("overlay message: " + Screen.overlayMessage(activity));
        System.out.println("page loaded: " + (Screen.session(activity) == null ? "none"
                : Screen.session(activity).getCurrentUri()));
    }
}
