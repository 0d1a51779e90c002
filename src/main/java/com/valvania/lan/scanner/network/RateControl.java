package com.valvania.lan.scanner.network;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Adapts the probe timeout to the network: rate follows the measured round trip to targetHost.
 */
public class RateControl {
    private static final int MIN_RATE = 100;
    private static final int MAX_RATE = 1000;
    /** The isReachable timeout, in ms. */
    public int rate = 500;
    public String targetHost;

    /** Twice the round trip to targetHost, kept within 100 to 1000 ms; unchanged on no answer. */
    public void adaptRate() {
        long start = System.nanoTime();
        try {
            if (InetAddress.getByName(targetHost).isReachable(MAX_RATE)) {
                int roundTrip = (int) ((System.nanoTime() - start) / 1000000);
                rate = Math.max(MIN_RATE, Math.min(MAX_RATE, 2 * roundTrip));
            }
        } catch (IOException e) {
            // no answer: the rate stays as it was
        }
    }
}
