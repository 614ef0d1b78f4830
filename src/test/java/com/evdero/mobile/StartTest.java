/*
 * Starts the app through its launcher intent under Robolectric and checks both outcomes of start.
 * A working runtime opens the session on Screen.START, hides the overlay, whitens the system bars
 * and copies the config asset into the files folder. A runtime that cannot be set up leaves no
 * session and shows the start-error overlay.
 */
package com.evdero.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartCopiesConfigLoadsStartPageAndHidesOverlay() throws Exception {
        Activity activity = Screen.launch().get();
        GeckoSession session = Screen.session(activity);

        assertTrue(session.isOpen());
        assertEquals(Screen.START, session.getCurrentUri());
        assertFalse(Screen.overlayShown(activity));
        // The window asks for dark bar icons, so the bars behind them are white.
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
        // The copy holds the asset's exact text under a different name.
        File copy = new File(activity.getFilesDir(), "dingdan-gecko-runtime.yaml");
        try (InputStream asset = activity.getAssets().open("gecko-runtime.yaml")) {
            assertEquals(new String(asset.readAllBytes()), Files.readString(copy.toPath()));
        }
    }

    @Test
    public void runtimeThatCannotBeSetUpShowsStartError() throws Exception {
        // A fresh process has no runtime; a folder where the config copy goes makes it fail.
        Field runtime = MainActivity.class.getDeclaredField("runtime");
        runtime.setAccessible(true);
        // The field is static, hence the null target.
        runtime.set(null, null);
        File filesDir = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        // The assertion makes sure the blocking folder really exists before launch.
        assertTrue(new File(filesDir, "dingdan-gecko-runtime.yaml").mkdirs());

        Activity activity = Screen.launch().get();

        assertNull(Screen.session(activity));
        assertTrue(Screen.overlayShown(activity));
        assertEquals("无法启动内置网页引擎", Screen.overlayTitle(activity));
        // Parts 3 and 4 are the retry and browser buttons.
        assertEquals(View.VISIBLE, Screen.overlayPart(activity, 3).getVisibility());
        assertEquals(View.VISIBLE, Screen.overlayPart(activity, 4).getVisibility());
    }
}
