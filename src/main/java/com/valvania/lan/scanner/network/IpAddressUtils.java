/*
 * Fills its fields from WifiManager's connection and DHCP info and keeps the defaults for anything
 * missing. The static helpers convert between dotted strings and longs with the first byte
 * highest, the form startScan masks to get a subnet range.
 */
package com.valvania.lan.scanner.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * The device's current Wi-Fi network, read once at construction: its address ("0.0.0.0" when not
 * connected), SSID, prefix length, gateway and interface.
 */
public class IpAddressUtils {
    public String ipAddress = "0.0.0.0";
    public String ssid = "<unknown ssid>";
    public int cidr = 24;
    public String gatewayIp = "0.0.0.0";
    /** Unknown until a scan finds the gateway. */
    public String gatewayMac = "00:00:00:00:00:00";
    public String intf = "wlan0";

    public IpAddressUtils(Context context, boolean debug) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without the service, every field keeps its default.
        if (wifi == null) return;
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            ipAddress = intToIp(info.getIpAddress());
            // Android quotes the SSID, so "\"Home\"" becomes Home.
            ssid = info.getSSID().replace("\"", "");
        }
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp != null) {
            gatewayIp = intToIp(dhcp.gateway);
            if (dhcp.netmask != 0) cidr = Integer.bitCount(dhcp.netmask);
        }
        try {
            // A failed lookup leaves the interface at wlan0.
            NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(ipAddress));
            if (ni != null) intf = ni.getName();
        } catch (Exception e) {
            if (debug) e.printStackTrace();
        }
        if (debug) Log.i("IpAddressUtils", ipAddress + "/" + cidr + " gw " + gatewayIp + " on " + intf + ", ssid " + ssid);
    }

    /** Android gives IPv4 addresses as ints with the first byte lowest. */
    private static String intToIp(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    public static String longToIp(long ip) {
        return (ip >> 24 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip & 0xff);
    }

    public static long ipToLong(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = value << 8 | Integer.parseInt(part);
        }
        return value;
    }
}
