package com.valvania.lan.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: the device's Wi-Fi is this machine's loopback
 * network, and the Android paths that the code names lead to this machine's.
 */
public final class LoopbackHost {
    public static final String DEVICE_IP = "127.0.0.1";
    public static final String GATEWAY_IP = "127.0.0.2";
    public static final String SSID = "LoopbackLAN";

    private LoopbackHost() {
    }

    public static void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(DEVICE_IP));
        shadowOf(info).setSSID(SSID);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = androidInt(DEVICE_IP);
        dhcp.gateway = androidInt(GATEWAY_IP);
        dhcp.netmask = androidInt("255.255.255.0");
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Points the app's data path at Robolectric's files directory, and the device's ping at
        // this machine's; creating these links needs write access to those paths.
        link(Paths.get("/data/data/" + app.getPackageName() + "/files"), app.getFilesDir().toPath());
        link(Paths.get("/system/bin/ping"), Paths.get("/usr/bin/ping"));
    }

    /** TCP listeners on the given loopback addresses; close them when done. */
    public static List<ServerSocket> listen(int port, String... ips) throws IOException {
        List<ServerSocket> sockets = new ArrayList<ServerSocket>();
        for (String ip : ips) {
            ServerSocket socket = new ServerSocket();
            // Lets a later run bind the same port while sockets from an earlier one are still
            // closing.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(ip, port));
            sockets.add(socket);
        }
        return sockets;
    }

    /** Runs the main looper until the condition holds; fails after a minute. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Runs what was posted to the main looper; the sleep below gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Android's form of an IPv4 address: the first byte lowest. */
    private static int androidInt(String ip) throws IOException {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    private static void link(Path link, Path target) throws IOException {
        Files.createDirectories(link.getParent());
        // Removes the link from an earlier run; otherwise createSymbolicLink fails because the
        // path exists.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, target);
    }
}
