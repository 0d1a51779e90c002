/*
 * Runs the main screen: the Discover button either cancels a running scan or starts a new one over
 * the device's own subnet. Found hosts go through addHost into a list kept sorted by IP. At the
 * end of a scan, onScanFinished saves the list to this gateway's history and appends, offline, the
 * history hosts whose MAC is not yet listed. The static fields are set in onCreate and shared with
 * the app's other screens. net is replaced by each startScan and read by onScanFinished, so a
 * scan's end needs net set first.
 */
package com.valvania.lan.scanner.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valvania.lan.scanner.R;
import com.valvania.lan.scanner.network.HostBean;
import com.valvania.lan.scanner.network.IpAddressUtils;
import com.valvania.lan.scanner.utils.DbCopyTask;
import com.valvania.lan.scanner.utils.DeviceStore;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The main screen: Discover scans the device's own subnet, the found hosts are listed in IP order
 * with their saved names, and after a scan the hosts of this gateway's history that did not
 * answer are listed as offline.
 */
public class ActivityDiscovery extends Activity {
    /**
     * The local broadcast action that adReceiver listens for; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private static final String AD_ACTION = "com.valvania.lan.scanner.ActivityDiscovery";
    private static final int MENU_SETTINGS = 1;

    /** 1 light, 2 dark; set by ActivityStartup from night_mode. */
    public static int themeMode = 1;
    /**
     * Static, so it is null until the first onCreate has run.
     */
    public static SharedPreferences prefs;
    /** With initialized set, a scan makes scanMode extra passes. */
    public static boolean initialized;
    public static int scanMode;
    public static String[] deviceTypeNames;
    public static FirebaseAnalytics analytics;
    public static boolean adRemoved = false;
    public static boolean isRewardLoaded = false;

    /**
     * Public and replaced on each startScan, so the scan's end sees the network read when that
     * scan began; a test may set it directly.
     */
    public IpAddressUtils net;
    /**
     * Acts once: onScanFinished clears it before starting AdDelayTask, so each setting yields at
     * most one ad.
     */
    public boolean interstitialEnabled = false;
    public int scanIndex = 0;

    private final IpAddressComparator comparator = new IpAddressComparator();
    private ArrayAdapter<HostBean> hostsAdapter;
    private DeviceStore store;
    private AbstractDiscoveryTask scanTask;
    private boolean detailedView = true;

    /**
     * Opens the ad screen only when the extra show_when_loaded is true; any other broadcast on
     * this action does nothing.
     */
    private final BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("show_when_loaded", false)) {
                startActivity(new Intent(ActivityDiscovery.this, AdActivity.class));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        analytics = FirebaseAnalytics.getInstance(this);
        deviceTypeNames = getResources().getStringArray(R.array.device_type_names);
        setContentView(R.layout.discovery);

        boolean dark = themeMode == 2;
        // Only themeMode 2 picks the dark colours; any other value gets the light ones.
        findViewById(R.id.discoveryLayout).setBackgroundColor(getResources().getColor(dark ? R.color.half_panel_bg_color_dark : R.color.half_panel_bg_color));
        new StatusBarTinter().setStatusBarColor(getWindow(), getResources().getColor(dark ? R.color.status_bar_color_dark : R.color.status_bar_color));

        // The store makes nick_save.db before DbCopyTask looks for it, so the two never write it
        // at once. The reference databases are unpacked again when this version is newer than
        // the last one that unpacked them.
        store = new DeviceStore(false);
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // The flag is true when the stored resetdb is below this version: with no stored value
            // it reads 0, so with versionCode 5 the databases are unpacked on first run. If the
            // package lookup fails, no copy task runs.
            new DbCopyTask(this, prefs.getInt("resetdb", 0) < versionCode).execute();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        hostsAdapter = new ArrayAdapter<HostBean>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the platform row's TextView but replaces its text with describe, so rows
                // change with detailedView.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(describe(getItem(position)));
                return row;
            }
        };
        ((ListView) findViewById(R.id.hostList)).setAdapter(hostsAdapter);
        findViewById(R.id.btn_discover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second press during a scan cancels it; once the task is finished or cancelled,
                // a press starts a new scan.
                if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING) {
                    scanTask.cancel(true);
                } else {
                    startScan();
                }
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, new IntentFilter(AD_ACTION));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
        super.onDestroy();
    }

    /** Scans the subnet of the device's address, from its first host to its last. */
    private void startScan() {
        net = new IpAddressUtils(this, false);
        hostsAdapter.clear();
        scanIndex++;
        long ip = IpAddressUtils.ipToLong(net.ipAddress);
        // Prefix length to mask on 32 bits held in a long: cidr 24 gives 0xffffff00, and cidr 0
        // shifts by 32 and gives 0.
        long mask = (0xffffffffL << (32 - net.cidr)) & 0xffffffffL;
        scanTask = new SubnetScanTask(this, scanMode, true);
        scanTask.setRange(ip, (ip & mask) + 1, (ip | ~mask & 0xffffffffL) - 1);
        scanTask.execute();
        scanTask.showResolvingUi(this);
    }

    /** Lists a host, with the name saved for it; null only refreshes the list. */
    public void addHost(HostBean host, boolean refresh) {
        if (host != null) {
            store.getCustomName(host);
            // notifyDataSetChanged turns notifyOnChange back on, so it is switched off again
            // before each add. Add and sort then cause no redraw until a caller asks for one.
            hostsAdapter.setNotifyOnChange(false);
            hostsAdapter.add(host);
            // Sorting after every add keeps the list in IP order whatever order the hosts arrive
            // in.
            hostsAdapter.sort(comparator);
        }
        if (refresh) hostsAdapter.notifyDataSetChanged();
    }

    public int getHostCount() {
        return hostsAdapter.getCount();
    }

    /**
     * Counts only rows with alive 1, so history hosts added offline are left out; the two count
     * methods below include them.
     */
    public int getAliveDeviceCount() {
        int alive = 0;
        for (int i = 0; i < hostsAdapter.getCount(); i++) {
            if (hostsAdapter.getItem(i).alive == 1) alive++;
        }
        return alive;
    }

    public int getTotalDeviceCount() {
        return hostsAdapter.getCount();
    }

    public boolean isNotificationsEnabled() {
        return !prefs.getBoolean("disabled_notification", false);
    }

    public void setDetailedView(boolean detailed) {
        detailedView = detailed;
        hostsAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the found hosts to this gateway's history, then lists the history's hosts that did
     * not answer as offline. Unless ads are removed, the ad screen follows.
     */
    public void onScanFinished(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        for (int i = 0; i < hostsAdapter.getCount(); i++) {
            // Saving comes before loading, so the history read next also holds this scan's hosts;
            // isListed then keeps them from showing twice.
            store.saveHistoryDevice(hostsAdapter.getItem(i), net.gatewayMac, net.intf);
        }
        ArrayAdapter<HostBean> history = new ArrayAdapter<HostBean>(this, 0);
        store.loadHistoryDevices(this, net.gatewayMac, net.ssid, net.intf, history);
        for (int i = 0; i < history.getCount(); i++) {
            // Matching by MAC, ignoring case, keeps a history host that answered under a new IP
            // from being listed twice. Rows are added without a redraw, and the single notify
            // comes after the loop.
            if (!isListed(history.getItem(i).hardwareAddress)) addHost(history.getItem(i), false);
        }
        hostsAdapter.notifyDataSetChanged();
        if (interstitialEnabled && !adRemoved) {
            interstitialEnabled = false;
            new AdDelayTask(this).execute();
        }
    }

    /**
     * Any row whose MAC equals the given one, ignoring case, counts as listed.
     */
    private boolean isListed(String mac) {
        for (int i = 0; i < hostsAdapter.getCount(); i++) {
            if (mac.equalsIgnoreCase(hostsAdapter.getItem(i).hardwareAddress)) return true;
        }
        return false;
    }

    private String describe(HostBean host) {
        // The hostname comes first, then the NetBIOS name, then nothing.
        String name = host.hostname != null ? host.hostname : host.pcName != null ? host.pcName : "";
        String text = host.ipAddress + "  " + name;
        // The detailed view adds a second line with MAC and vendor, or the unknown text when there
        // is no vendor. Only a host that answered also shows its time, e.g. "aa:bb:cc:dd:ee:ff
        // Vendor  3 ms".
        if (detailedView) {
            text += "\n" + host.hardwareAddress + "  " + (host.nicVendor != null ? host.nicVendor : getString(R.string.info_unknown));
            if (host.alive == 1) text += "  " + host.responseTime + " ms";
        }
        return text;
    }

    /** This device's MAC on the given interface, all zeros when it has none. */
    public static String getInterfaceMac(String intf) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(intf);
            // getByName gives null for an unknown name, and getHardwareAddress gives null for an
            // interface with no MAC; both fall through to the zero MAC.
            byte[] mac = ni != null ? ni.getHardwareAddress() : null;
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                // Formatter treats a negative byte as unsigned, so the bytes 0x0a and -1 give
                // "0a:ff"; the colon goes only before the second byte on.
                for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                return sb.toString();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "00:00:00:00:00:00";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, ActivitySettings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Leaving shows the exiting screen, which closes itself. */
    @Override
    public void onBackPressed() {
        // The exiting screen is started before super finishes this one.
        startActivity(new Intent(this, OwnAdActivity.class));
        super.onBackPressed();
    }

    /** One saved scan record, as DeviceStore.loadRecordHeaders reads it. */
    public static class HistoryBean {
        public long time;
        public int type;
        public String ssid;
        public String localIp;
        public int cidr;
        public String externalTarget;
        public String externalIp;
        public String dns1;
        public String dns2;
        public String netmask;
        public String dhcpIp;
        public int dhcpLease;
        public int onlineDevices;
        public int offlineDevices;
    }
}
