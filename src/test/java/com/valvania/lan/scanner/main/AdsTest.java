/*
 * Tests the ad and billing flows under Robolectric on the loopback network from LoopbackHost.
 * setUp builds ActivityDiscovery afresh for each test. A short scan must lead through the delay
 * dialog to the ad screen, whose Close ends it. Other tests cover the ad screen's timeout, Cancel
 * in the delay dialog, and a purchase that turns ads off. The messaging test only checks that the
 * service accepts a message and a token without throwing.
 */
package com.valvania.lan.scanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.valvania.lan.billing.PurchaseInfo;
import com.valvania.lan.scanner.LoopbackHost;
import com.valvania.lan.scanner.network.IpAddressUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private ActivityDiscovery activity;

    @Before
    public void setUp() throws Exception {
        LoopbackHost.setUp();
        // adRemoved is static and outlives a test, so it is reset before each.
        ActivityDiscovery.adRemoved = false;
        activity = Robolectric.buildActivity(ActivityDiscovery.class).setup().get();
    }

    @Test
    public void aScansEndShowsTheAdScreenWhichCloseEnds() throws Exception {
        // The scan is started here without startScan, and the scan's end reads net, so it is set
        // by hand.
        activity.net = new IpAddressUtils(activity, false);
        SubnetScanTask scan = new SubnetScanTask(activity, 2, true);
        scan.setRange(IpAddressUtils.ipToLong("127.0.0.1"), IpAddressUtils.ipToLong("127.0.0.1"), IpAddressUtils.ipToLong("127.0.0.2"));
        scan.execute();
        LoopbackHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Showing ads...", shadowOf(dialog).getMessage().toString());
        LoopbackHost.idleUntil(() -> !dialog.isShowing());
        // The delay dialog must reach progress 10 before it closes and the ad screen is started.
        assertEquals(10, dialog.getProgress());
        LoopbackHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), next.getComponent().getClassName());

        AdActivity ad = Robolectric.buildActivity(AdActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup layout = (ViewGroup) ad.adView.getParent();
        // The layout is checked by position: the ad view hidden, the title at index 1 and Close at
        // index 2.
        assertEquals(View.GONE, ad.adView.getVisibility());
        assertEquals("Advertisement", ((TextView) layout.getChildAt(1)).getText().toString());
        ((Button) layout.getChildAt(2)).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void theAdScreenEndsAfterFortySeconds() {
        AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        // Together these pin the timeout between 39 and 40 seconds of main-looper time.
        ShadowLooper.idleMainLooper(39, TimeUnit.SECONDS);
        assertFalse(ad.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void cancelInTheDelayDialogOpensNoAdScreen() throws Exception {
        AdDelayTask task = new AdDelayTask(activity);
        task.execute();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The positive button is the dialog's cancel; once the task has finished, no screen may
        // have been started.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoopbackHost.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void billingFindsNoPurchaseSoAdsStayOnAndOnlyAnOwnedOneRemovesThem() {
        InBillingSample billing = Robolectric.buildActivity(InBillingSample.class).setup().get();
        assertTrue(billing.setupComplete);
        assertFalse(ActivityDiscovery.adRemoved);

        // A non-null owned purchase handed to the inventory listener must turn the ads off.
        billing.inventoryListener.onQueryInventoryFinished(true, new PurchaseInfo(""));
        assertTrue(ActivityDiscovery.adRemoved);
    }

    @Test
    public void messagingServiceTakesAMessageAndANewToken() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString("scan", "now");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "body");
        // Nothing is asserted: the test passes if both calls return without throwing.
        service.onMessageReceived(new RemoteMessage(message));
        service.onNewToken("token");
    }
}
