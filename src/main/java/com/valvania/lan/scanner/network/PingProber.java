package com.valvania.lan.scanner.network;

import com.valvania.lan.scanner.main.ActivityDiscovery;

import java.io.IOException;

/**
 * Runs the system ping against one address, as SubnetScanTask.pingHost does, with a given count.
 */
public class PingProber {
    /** The scan hands itself in; the probe needs nothing from it. */
    public PingProber(ActivityDiscovery discovery) {
    }

    /** Returns ping's whole output. */
    public String ping(String ip, int count) throws IOException {
        Process p = new ProcessBuilder("/system/bin/ping", "-i", "1", "-c", String.valueOf(count), "-W", "2", ip)
                .redirectErrorStream(true).start();
        return new String(p.getInputStream().readAllBytes());
    }
}
