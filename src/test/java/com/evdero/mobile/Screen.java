package com.evdero.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the app as its launcher does and reads what MainActivity's screen shows. */
final class Screen {
    static final String START = "https://workspace.example/dashboard/salesmartly";

    private Screen() {}

    /** Starts the activity that the manifest's launcher intent names, and lets its start run. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activity = Class.forName(
                launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activity, launcher).setup();
        idle(100);
        return controller;
    }

    /** Runs what is due now, then what falls due in the next millis. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static GeckoSession session(Activity activity) {
        return ((GeckoView) root(activity).getChildAt(0)).getSession();
    }

    static boolean overlayShown(Activity activity) {
        return root(activity).getChildAt(2).getVisibility() == View.VISIBLE;
    }

    /** The overlay's box: spinner, title, message, retry button, browser button, identity. */
    static View overlayPart(Activity activity, int index) {
        return ((ViewGroup) ((ViewGroup) root(activity).getChildAt(2)).getChildAt(0))
                .getChildAt(index);
    }

    static String overlayTitle(Activity activity) {
        return ((TextView) overlayPart(activity, 1)).getText().toString();
    }

    static String overlayMessage(Activity activity) {
        return ((TextView) overlayPart(activity, 2)).getText().toString();
    }
}
