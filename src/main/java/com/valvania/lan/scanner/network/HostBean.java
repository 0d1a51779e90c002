package com.valvania.lan.scanner.network;

/**
 * One host of a scan or of the saved history. hardwareAddress is never null: the all-zero MAC
 * means there is no ARP entry, and the empty string marks a placeholder for an address that did
 * not answer.
 */
public class HostBean {
    public String ipAddress;
    public String hardwareAddress = "00:00:00:00:00:00";
    /** The reverse DNS name, or the custom name saved for the host. */
    public String hostname;
    /** The NetBIOS name that the host gives for itself. */
    public String pcName;
    public String nicVendor;
    /** 1 while the host answers, 0 for a host that comes only from history. */
    public int alive = 0;
    /** 0 for the gateway, 2 for this device, 1 for any other host. */
    public int hostType = 1;
    public int deviceType;
    public int deviceTypeIndex;
    public String deviceTypeName;
    public String ssid;
    public int responseTime;
    public String firstSeen;
    public String lastSeen;
    public int icon;
}
