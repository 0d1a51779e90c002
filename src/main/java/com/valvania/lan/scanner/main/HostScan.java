/*
 * Loads the host_scan native library when the class is first used; both lookups take an IP string.
 */
package com.valvania.lan.scanner.main;

public class HostScan {
    static {
        System.loadLibrary("host_scan");
    }
    public native String getmacaddr(String ip);
    public native String gethostnamenew(String ip);
}
