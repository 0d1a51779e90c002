/*
 * Drives the main discovery screen and the settings screen through Robolectric. Pressing back
 * hands over to an exiting screen that finishes itself after a delay. Taps in settings change what
 * other code reads: the theme mode, the boot receiver and the notifications flag. The report
 * dialog builds a share chooser. tap clicks list rows so that preference handlers run the way they
 * do for a user.
 */
package com.valvania.lan.scanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvania.lan.scanner.LoopbackHost;
import com.valvania.lan.scanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryScreenTest {
    private ActivityDiscovery activity;

    @Before
    public void setUp() throws Exception {
        LoopbackHost.setUp();
        activity = Robolectric.buildActivity(ActivityDiscovery.class).setup().get();
    }

    @Test
    public void backShowsTheExitingScreenWhichClosesItself() {
        // Back finishes the main screen and also starts OwnAdActivity, rather than only closing.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OwnAdActivity.class.getName(), next.getComponent().getClassName());

        OwnAdActivity exiting = Robolectric.buildActivity(OwnAdActivity.class, next).setup().get();
        // The content view's first child is the layout root, and that root's second child holds
        // the exiting text.
        ViewGroup root = (ViewGroup) ((ViewGroup) exiting.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Exiting Security...", ((TextView) root.getChildAt(1)).getText().toString());
        // Advancing the main looper clock by 600 ms runs the finish that the exiting screen posted
        // with a delay.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(exiting.isFinishing());
    }

    /** Taps a preference as the settings list does. */
    private static void tap(ActivitySettings settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListView list = settings.getListView();
        // Finds the row whose preference has this key and clicks that position, passing it also as
        // the id. Idling afterwards runs any work the click posted.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsFromTheMenuChangeWhatTheAppReads() {
        // Menu item 1 opens the settings screen, as the next started activity shows.
        shadowOf(activity).clickMenuItem(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, next).setup().get();

        tap(settings, "night_mode");
        // A new startup activity reads night_mode, and after the tap it sets themeMode to 2.
        Robolectric.buildActivity(ActivityStartup.class).setup();
        assertEquals(2, ActivityDiscovery.themeMode);

        tap(settings, "disabled_notification");
        // The boot receiver now starts no service, because the tap set disabled_notification.
        new MainReceiver().onReceive(settings, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(!activity.isNotificationsEnabled());
    }

    @Test
    public void sendReportHandsTheCommentAndDeviceLinesToTheChooser() {
        // Built without the menu's intent: the report preference works on its own.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        tap(settings, "send_report");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editComment)).setText("scan misses my printer");
        // The positive button builds the mail intent, with the comment as its first line followed
        // by device lines such as the model and the app version.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Security report log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("scan misses my printer\n"));
        assertTrue(text.contains("Model:"));
        assertTrue(text.contains("App Version:1.0/1"));
    }
}
