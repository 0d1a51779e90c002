/*
 * Tests DeviceStore's tables against the Robolectric application. These cover history rows per MAC
 * and gateway, custom names keyed by MAC or, with the constructor flag set, by SSID and IP, and
 * scan records with their header counts and detail rows. setUp builds a store with the flag false.
 * Each load fills an ArrayAdapter that the test passes in, and history loads for one gateway with
 * a fixed SSID and interface.
 */
package com.valvania.lan.scanner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.widget.ArrayAdapter;

import com.valvania.lan.scanner.LoopbackHost;
import com.valvania.lan.scanner.main.ActivityDiscovery;
import com.valvania.lan.scanner.network.HostBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {
    /**
     * The gateway MAC that keys history rows in these tests.
     */
    private static final String GATEWAY = "aa:bb:cc:dd:ee:ff";
    private Application app;
    private DeviceStore store;

    @Before
    public void setUp() throws Exception {
        LoopbackHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // With false, custom names are keyed by MAC; with true, as the Android 10 test shows, they
        // are keyed by SSID and IP.
        store = new DeviceStore(false);
    }

    private static HostBean host(String mac, String ip, int alive) {
        HostBean host = new HostBean();
        host.hardwareAddress = mac;
        host.ipAddress = ip;
        host.alive = alive;
        return host;
    }

    private ArrayAdapter<HostBean> history(String gateway) {
        ArrayAdapter<HostBean> hosts = new ArrayAdapter<HostBean>(app, 0);
        // Only rows saved under the given gateway are loaded.
        store.loadHistoryDevices(app, gateway, "ssid", "lo", hosts);
        return hosts;
    }

    @Test
    public void historyKeepsOneRowPerMacAndGatewayAndDeletesByIp() {
        store.saveHistoryDevice(host("b8:27:eb:00:00:01", "127.0.0.3", 1), GATEWAY, "lo");
        // The same MAC in upper case under the same gateway replaces the first row instead of
        // adding one, so the stored MAC is upper case and the IP is the latest.
        store.saveHistoryDevice(host("B8:27:EB:00:00:01", "127.0.0.4", 1), GATEWAY, "lo");
        // Another gateway keeps its own row for the same MAC.
        store.saveHistoryDevice(host("b8:27:eb:00:00:01", "127.0.0.5", 1), "11:22:33:44:55:66", "lo");

        ArrayAdapter<HostBean> hosts = history(GATEWAY);
        assertEquals(1, hosts.getCount());
        HostBean seen = hosts.getItem(0);
        assertEquals("B8:27:EB:00:00:01", seen.hardwareAddress);
        assertEquals("127.0.0.4", seen.ipAddress);
        // Loaded history rows come back not alive, whatever alive was when they were saved.
        assertEquals(0, seen.alive);

        // Deletes this host's row under GATEWAY only; the row saved under the other gateway stays.
        store.deleteHistoryDevice(seen, GATEWAY);
        assertEquals(0, history(GATEWAY).getCount());
        assertEquals(1, history("11:22:33:44:55:66").getCount());
    }

    @Test
    public void customNamesAreKeptByMac() {
        HostBean named = host("b8:27:eb:00:00:01", "127.0.0.3", 1);
        named.hostname = "printer";
        named.pcName = "PRN";
        store.saveCustomName(named);

        HostBean sameMac = host("B8:27:EB:00:00:01", "127.0.0.9", 1);
        // The saved name is found for an upper-case MAC, and the saved pcName fills the empty one
        // on this host.
        assertEquals("printer", store.getCustomName(sameMac));
        assertEquals("PRN", sameMac.pcName);
        // A name that the scan found stays.
        HostBean scanned = host("B8:27:EB:00:00:01", "127.0.0.9", 1);
        scanned.pcName = "FROM-SCAN";
        // The return value is ignored; this checks only that a pcName the scan found is not
        // overwritten.
        store.getCustomName(scanned);
        assertEquals("FROM-SCAN", scanned.pcName);
        // A MAC with no saved name gives null.
        assertNull(store.getCustomName(host("02:00:00:00:00:09", "127.0.0.3", 1)));

        // Deleting with a lower-case MAC also removes the name found under upper case.
        store.deleteNic("b8:27:eb:00:00:01");
        assertNull(store.getCustomName(host("B8:27:EB:00:00:01", "127.0.0.3", 1)));
    }

    @Test
    public void withTheAndroid10KeyingCustomNamesAreKeptBySsidAndIp() {
        DeviceStore byNetwork = new DeviceStore(true);
        HostBean named = host("b8:27:eb:00:00:01", "127.0.0.3", 1);
        named.hostname = "printer";
        named.ssid = "LoopbackLAN";
        byNetwork.saveCustomName(named);

        HostBean sameAddress = host("02:00:00:00:00:09", "127.0.0.3", 1);
        sameAddress.ssid = "LoopbackLAN";
        // A different MAC with the same SSID and IP still gets the name.
        assertEquals("printer", byNetwork.getCustomName(sameAddress));
        // The key is the network and address, not the MAC.
        assertNull(byNetwork.getCustomName(host("b8:27:eb:00:00:01", "127.0.0.9", 1)));
    }

    @Test
    public void recordCountsLeaveOutTheAdRowAndDeleteClearsBothTables() throws Exception {
        // A record's detail is read with vendors from nic_ref.db.
        ZipAssetExtractor.extractZipFromAssets(app, "nic_ref.zip", app.getFilesDir().getPath(), true);
        ArrayAdapter<HostBean> scan = new ArrayAdapter<HostBean>(app, 0);
        // Three hosts (two alive, one not) plus the ad row, which has MAC "Ads" and IP 0.0.0.0.
        scan.add(host("b8:27:eb:00:00:01", "127.0.0.3", 1));
        scan.add(host("b8:27:eb:00:00:02", "127.0.0.4", 1));
        scan.add(host("b8:27:eb:00:00:03", "127.0.0.5", 0));
        scan.add(host("Ads", "0.0.0.0", 1));
        // 42 is the record id used to load and delete below; the remaining header fields are not
        // read by this test.
        store.saveRecord(app, scan, 42L, 1, "ssid", "127.0.0.1", 24, "", "", "", "", "255.255.255.0", "", 0, "");

        ArrayAdapter<ActivityDiscovery.HistoryBean> headers = new ArrayAdapter<ActivityDiscovery.HistoryBean>(app, 0);
        store.loadRecordHeaders(app, headers);
        assertEquals(1, headers.getCount());
        // The ad row is left out of the counts: 2 online and 1 offline.
        assertEquals(2, headers.getItem(0).onlineDevices);
        assertEquals(1, headers.getItem(0).offlineDevices);
        ArrayAdapter<HostBean> detail = new ArrayAdapter<HostBean>(app, 0);
        store.loadRecordDetail(app, null, 42L, "ssid", detail);
        // Detail holds the three hosts without the ad row.
        assertEquals(3, detail.getCount());
        // The vendor is filled from nic_ref when the detail is loaded.
        assertEquals("Raspberry Pi Foundation", detail.getItem(0).nicVendor);

        // Deleting record 42 clears both its header and its detail rows.
        store.deleteRecord(42L);
        headers.clear();
        detail.clear();
        store.loadRecordHeaders(app, headers);
        store.loadRecordDetail(app, null, 42L, "ssid", detail);
        assertEquals(0, headers.getCount());
        assertEquals(0, detail.getCount());
    }
}
