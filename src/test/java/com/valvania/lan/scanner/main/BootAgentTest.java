/*
 * Checks, under Robolectric, the boot receiver and the agent service it starts. MainReceiver
 * starts NetworkAgentService only on a boot-completed intent, and only while the
 * "disabled_notification" preference is unset. The service's foreground notification shows the
 * address and SSID. Connectivity broadcasts update notification 123 only when the SSID changes by
 * more than letter case. setUp resets the static last SSID so that each test starts from the same
 * state. joinWifi changes the shadow Wi-Fi and active network, then broadcasts and idles the main
 * looper, so the service reacts before the assertions run.
 */
package com.valvania.lan.scanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.valvania.lan.scanner.LoopbackHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BootAgentTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        LoopbackHost.setUp();
        // The last SSID is static on the service class, so without this reset a test's first
        // joinWifi could be compared with an SSID left by an earlier test.
        NetworkAgentService.setLastSsid("");
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Delivers the action straight to a fresh receiver and returns the next service it started, or
     * null if it started none. Each call takes that entry from the shadow's queue, so successive
     * calls don't see one another's results.
     */
    private Intent startedBy(String action) {
        new MainReceiver().onReceive(app, new Intent(action));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheAgentUnlessTurnedOff() {
        assertEquals(NetworkAgentService.class.getName(), startedBy(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
        // A null action and a shutdown action start nothing; only boot does.
        assertNull(startedBy(null));
        assertNull(startedBy(Intent.ACTION_SHUTDOWN));
        // commit writes at once, so the receiver's read just after sees the preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disabled_notification", true).commit();
        assertNull(startedBy(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void theAgentShowsTheAddressAndSsidOrItsNameWhenNotConnected() {
        // create runs onCreate, which posts the foreground notification: its title is a fixed
        // prefix character followed by the loopback address, and its subtext is the SSID.
        NetworkAgentService service = Robolectric.buildService(NetworkAgentService.class).create().get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("\uD83D\uDD39127.0.0.1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("SSID:LoopbackLAN", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        // A fresh WifiInfo replaces the connected one, so a service created after this falls back
        // to its name as the title.
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        service = Robolectric.buildService(NetworkAgentService.class).create().get();
        shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Network Scanner Agent", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    private void joinWifi(String ssid) {
        // The SSID is set on the object that the manager hands out, so the service's next read of
        // the connection info sees it.
        ShadowWifiInfo wifi = shadowOf(((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo());
        wifi.setSSID(ssid);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is queued on the main looper, and idling delivers it to the service's
        // receiver before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private String shownTitle() {
        // getNotification gives the latest notification posted under id 123, which is the id the
        // service's notices use in these tests.
        return shadowOf(notifications).getNotification(123).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void onlyAChangeToAnotherSsidPostsTheChangedNotice() {
        ServiceController<NetworkAgentService> controller = Robolectric.buildService(NetworkAgentService.class).create();
        String agentTitle = "\uD83D\uDD39127.0.0.1";
        String changedTitle = "\uD83D\uDD14Wi-Fi connection changed\uD83D\uDD39127.0.0.1";

        joinWifi("LoopbackLAN");
        assertEquals(agentTitle, shownTitle());
        assertEquals("LoopbackLAN", NetworkAgentService.getLastSsid());
        // This differs only in case, so it counts as the same network and the title stays the
        // plain agent title.
        joinWifi("loopbacklan");
        assertEquals(agentTitle, shownTitle());
        // A different SSID adds the changed-connection prefix ahead of the address.
        joinWifi("OtherLAN");
        assertEquals(changedTitle, shownTitle());

        // Re-posts the agent's own notification under 123, which resets the title, so the next
        // check shows whether a changed notice was posted again.
        controller.get().startForeground(123, shadowOf(controller.get()).getLastForegroundNotification());
        // With notifications turned off, no changed notice is posted, yet the new SSID is still
        // recorded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disabled_notification", true).commit();
        joinWifi("ThirdLAN");
        assertEquals(agentTitle, shownTitle());
        assertEquals("ThirdLAN", NetworkAgentService.getLastSsid());

        // Destroying the service must unregister its receivers; the filter counts every registered
        // receiver whose class is nested in NetworkAgentService.
        controller.destroy();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == NetworkAgentService.class).count());
    }
}
