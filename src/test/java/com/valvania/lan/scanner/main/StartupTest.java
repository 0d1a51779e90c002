/*
 * Checks the splash screen and the database copy task. start sets night_mode, builds
 * ActivityStartup and advances the main looper 400 ms so the splash hands over to
 * ActivityDiscovery. It then compares the background and status bar colours with the light or dark
 * resources. The copy test runs DbCopyTask's background part on the calling thread and checks the
 * unpacked databases. It also checks that the resetdb version is stored only once the main looper
 * runs the task's completion.
 */
package com.valvania.lan.scanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import com.valvania.lan.scanner.LoopbackHost;
import com.valvania.lan.scanner.R;
import com.valvania.lan.scanner.network.VendorLookup;
import com.valvania.lan.scanner.utils.DbCopyTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private static int background(Activity activity, int id) {
        // Assumes a plain colour background; any other drawable type makes the cast throw
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** Starts the app and returns the main screen that the splash hands over to. */
    private static ActivityDiscovery start(boolean nightMode) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("night_mode", nightMode).commit();
        ActivityStartup startup = Robolectric.buildActivity(ActivityStartup.class).setup().get();
        // Right after setup the splash is still open, because its handover is delayed.
        assertTrue(!startup.isFinishing());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(startup.isFinishing());
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(ActivityDiscovery.class.getName(), next.getComponent().getClassName());
        // Both screens must share one panel colour, light or dark according to night_mode.
        int color = startup.getColor(nightMode ? R.color.half_panel_bg_color_dark : R.color.half_panel_bg_color);
        assertEquals(color, background(startup, R.id.startupLayout));
        assertEquals(startup.getColor(nightMode ? R.color.status_bar_color_dark : R.color.status_bar_color), startup.getWindow().getStatusBarColor());
        ActivityDiscovery discovery = Robolectric.buildActivity(ActivityDiscovery.class, next).setup().get();
        assertEquals(color, background(discovery, R.id.discoveryLayout));
        return discovery;
    }

    @Test
    public void splashHandsOverToTheMainScreenLightOrDarkAsNightModeSays() throws Exception {
        LoopbackHost.setUp();
        // Two runs in one test also show that night_mode is read again on each start.
        start(false);
        start(true);
    }

    @Test
    public void databasesAreUnpackedWhenTheCopyEndsAndOnlyThenIsTheVersionRecorded() throws Exception {
        LoopbackHost.setUp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The task's background part runs on this thread, so it has ended when this call returns.
        new DbCopyTask(activity, true).executeOnExecutor(Runnable::run);
        assertTrue(new File(activity.getFilesDir(), "port_services.db").length() > 0);
        assertTrue(new File(activity.getFilesDir(), "nick_save.db").length() > 0);
        assertEquals("Raspberry Pi Foundation", VendorLookup.lookupVendor("b8:27:eb:12:34:56"));
        // Still 0 here: the version is written by the completion step on the main looper, not by
        // the background part.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("resetdb", 0));
        ShadowLooper.idleMainLooper();
        // Idling runs that completion step, which records version 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("resetdb", 0));
    }
}
