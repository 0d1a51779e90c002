/*
 * Holds one traceroute hop: a hostname, an IP address and a time in milliseconds, all set by the
 * constructor. Only the hostname can be changed afterwards, and the class is Serializable.
 */
package com.valvania.lan.scanner.network;

import java.io.Serializable;

public class TracerouteHop implements Serializable {
    private String hostname;
    private String ip;
    private float milliseconds;

    public TracerouteHop(String hostname, String ip, float milliseconds, boolean b) {
        this.hostname = hostname;
        this.ip = ip;
        this.milliseconds = milliseconds;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getIp() {
        return ip;
    }

    public float getMilliseconds() {
        return milliseconds;
    }

    @Override
    public String toString() {
        // Prints a header line, then each of the three fields on its own line.
        return "Traceroute : \n" +
                "Hostname : " + hostname + "\n" +
                "ip : " + ip + "\n" +
                "Milliseconds : " + milliseconds;
    }
}
