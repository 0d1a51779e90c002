/*
 * Runs subnet scans against loopback listeners started by LoopbackHost and checks the host list,
 * the progress panel and the title. The discover button starts a scan of 254 addresses and shows
 * the info panel, which it hides when the scan ends; idleUntil runs the main looper until that
 * happens. RecordingScan subclasses SubnetScanTask to record each host published through
 * onProgressUpdate. The scan helper runs it over a chosen range, so the probe order and the
 * placeholder rules can be checked. Listeners are closed after each test so their ports are free
 * again.
 */
package com.valvania.lan.scanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvania.lan.scanner.LoopbackHost;
import com.valvania.lan.scanner.R;
import com.valvania.lan.scanner.network.HostBean;
import com.valvania.lan.scanner.network.IpAddressUtils;
import com.valvania.lan.scanner.utils.DeviceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private ActivityDiscovery activity;

    @Before
    public void setUp() throws Exception {
        LoopbackHost.setUp();
        // adRemoved is static and one test sets it true, so it is reset here for the tests that
        // expect the ad row.
        ActivityDiscovery.adRemoved = false;
        activity = Robolectric.buildActivity(ActivityDiscovery.class).setup().get();
    }

    @After
    public void closeListeners() throws Exception {
        // Closes every listener a test opened, so the next test can bind the same ports.
        for (ServerSocket socket : listeners) socket.close();
    }

    /**
     * Collects each adapter item's IP in list order, the ad row included.
     */
    private List<String> listedIps() {
        ListView list = activity.findViewById(R.id.hostList);
        List<String> ips = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ips.add(((HostBean) list.getAdapter().getItem(i)).ipAddress);
        }
        return ips;
    }

    private String rowText(int position) {
        ListView list = activity.findViewById(R.id.hostList);
        // Passing null as the old view makes the adapter build a fresh row, whose text is
        // returned.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void discoverListsAnsweringHostsInIpOrderThenOfflineHistory() throws Exception {
        listeners.addAll(LoopbackHost.listen(139, "127.0.0.5", LoopbackHost.GATEWAY_IP));
        // A host seen before behind this gateway, under the key that the scan will find for it.
        HostBean old = new HostBean();
        old.hardwareAddress = "B8:27:EB:00:00:01";
        old.ipAddress = "127.0.0.9";
        // History is keyed by the gateway's MAC and the interface. Loopback has no neighbour
        // entry, so the scan sees the gateway's MAC as zeros, and this row is the one it loads.
        new DeviceStore(false).saveHistoryDevice(old, "00:00:00:00:00:00", "lo");

        View panel = activity.findViewById(R.id.info_container);
        ProgressBar bar = activity.findViewById(R.id.scanProgressBar);
        activity.findViewById(R.id.btn_discover).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The bar's maximum is the number of addresses to probe: 254.
        assertEquals(254, bar.getMax());
        LoopbackHost.idleUntil(() -> panel.getVisibility() == View.GONE);

        assertEquals(254, bar.getProgress());
        // Only the two answering hosts count; the offline history row and the ad row are not
        // included.
        assertEquals("2 alive / 2 devices", ((TextView) activity.findViewById(R.id.info_device_count)).getText().toString());
        assertEquals("Security", activity.getTitle().toString());
        // A finished scan logs an analytics event starting with "Status"; the cancel test shows
        // that none is logged when the scan is cancelled.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("Status"));
        // The ad row (0.0.0.0) sorts first, offline hosts after the live ones.
        assertEquals(List.of("0.0.0.0", "127.0.0.2", "127.0.0.5", "127.0.0.9"), listedIps());
        // Item 3 is the history host: not alive, with the offline marker after its vendor.
        HostBean offline = (HostBean) ((ListView) activity.findViewById(R.id.hostList)).getAdapter().getItem(3);
        assertEquals(0, offline.alive);
        assertTrue(offline.nicVendor.startsWith("Raspberry Pi Foundation\n*** OFFLINE ***"));

        // With ads removed no ad row comes, and each row still shows its MAC and vendor line.
        ActivityDiscovery.adRemoved = true;
        // Rebuilt so the new adRemoved value is in force from creation.
        activity = Robolectric.buildActivity(ActivityDiscovery.class).setup().get();
        View nextPanel = activity.findViewById(R.id.info_container);
        activity.findViewById(R.id.btn_discover).performClick();
        LoopbackHost.idleUntil(() -> nextPanel.getVisibility() == View.GONE);
        assertEquals(List.of("127.0.0.2", "127.0.0.5", "127.0.0.9"), listedIps());
        assertTrue(rowText(1).contains("\n00:00:00:00:00:00  Unknown vendor  "));
        assertTrue(rowText(2).contains("\nB8:27:EB:00:00:01  Raspberry Pi Foundation\n*** OFFLINE ***"));
    }

    @Test
    public void discoverDuringAScanCancelsIt() throws Exception {
        View panel = activity.findViewById(R.id.info_container);
        View discover = activity.findViewById(R.id.btn_discover);
        discover.performClick();
        // A second click while the scan runs cancels it: the panel still hides and the title is
        // restored, but no analytics event is logged.
        discover.performClick();
        LoopbackHost.idleUntil(() -> panel.getVisibility() == View.GONE);
        assertEquals("Security", activity.getTitle().toString());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    /** Records what the scan publishes, in order. */
    private class RecordingScan extends SubnetScanTask {
        /**
         * Filled as the task publishes, and read only after inProgress turns false.
         */
        final List<HostBean> published = new ArrayList<HostBean>();

        RecordingScan(int scanMode, boolean localScan) {
            super(activity, scanMode, localScan);
        }

        @Override
        protected void onProgressUpdate(HostBean... values) {
            // Only the first value of each call is recorded; the super call keeps the screen's own
            // handling of the host.
            published.add(values[0]);
            super.onProgressUpdate(values);
        }
    }

    private RecordingScan scan(int scanMode, boolean localScan, String base, String start, String end) throws Exception {
        // Gives the activity a new IpAddressUtils, then runs the task from start to end around
        // base (converted to longs) and idles until inProgress is false.
        activity.net = new IpAddressUtils(activity, false);
        RecordingScan scan = new RecordingScan(scanMode, localScan);
        scan.setRange(IpAddressUtils.ipToLong(base), IpAddressUtils.ipToLong(start), IpAddressUtils.ipToLong(end));
        scan.execute();
        LoopbackHost.idleUntil(() -> !scan.inProgress);
        return scan;
    }

    @Test
    public void probesStartAtTheRangeStartThenAlternateAroundTheBase() throws Exception {
        // Scan mode 2 probes on one thread, so addresses are published in the order queued.
        RecordingScan scan = scan(2, true, "127.0.0.5", "127.0.0.1", "127.0.0.8");
        // Traced: the range start .1 comes first, then .6 above the base, the base .5, then .7 and
        // .4, .8 and .3 alternating outward, and .2 last once the upper side has reached the end.
        List<String> order = new ArrayList<String>();
        for (HostBean host : scan.published) order.add(host.ipAddress);
        assertEquals(List.of("127.0.0.1", "127.0.0.6", "127.0.0.5", "127.0.0.7", "127.0.0.4", "127.0.0.8", "127.0.0.3", "127.0.0.2"), order);
        // None answered: each is a placeholder, and none is listed.
        for (HostBean host : scan.published) assertEquals("", host.hardwareAddress);
        // Nothing answered, so only placeholders were published and the list stays empty.
        assertEquals(List.of(), listedIps());
    }

    @Test
    public void aHostWithoutMacIsOnlyAPlaceholderInANonLocalScanUnlessTheRangeIsCustom() throws Exception {
        listeners.addAll(LoopbackHost.listen(22, "127.0.0.3"));
        scan(2, false, "127.0.0.3", "127.0.0.3", "127.0.0.3");
        assertEquals(List.of(), listedIps());

        // prefs is static on the activity; with ip_custom set, the same answering host is listed.
        ActivityDiscovery.prefs.edit().putBoolean("ip_custom", true).commit();
        scan(2, false, "127.0.0.3", "127.0.0.3", "127.0.0.3");
        assertEquals(List.of("127.0.0.3"), listedIps());
    }
}
