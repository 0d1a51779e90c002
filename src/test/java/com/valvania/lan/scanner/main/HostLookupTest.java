/*
 * Tests lookups for a single host. The vendor comes from a MAC through the nic_ref database
 * unpacked from assets. The hardware address of a loopback address is zeros. A NetBIOS name comes
 * through a local UDP responder on port 137, and ping output comes back as text. The NetBIOS test
 * answers HostScan's query with a node-status reply built by hand in a thread, so no real network
 * is needed.
 */
package com.valvania.lan.scanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valvania.lan.scanner.LoopbackHost;
import com.valvania.lan.scanner.network.VendorLookup;
import com.valvania.lan.scanner.utils.ZipAssetExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HostLookupTest {

    @Test
    public void vendorComesFromTheMacsFirstSixDigitsInNicRef() throws Exception {
        LoopbackHost.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // Unpacks nic_ref.zip into the files directory, where VendorLookup reads its database.
        ZipAssetExtractor.extractZipFromAssets(app, "nic_ref.zip", app.getFilesDir().getPath(), true);
        assertEquals("Raspberry Pi Foundation", VendorLookup.lookupVendor("b8:27:eb:12:34:56"));
        // Case and separators don't matter: upper case without colons gives the same vendor as
        // "b8:27:eb".
        assertEquals("Raspberry Pi Foundation", VendorLookup.lookupVendor("B827EB000001"));
        // A prefix with no vendor entry gives null, not an empty string.
        assertNull(VendorLookup.lookupVendor("02:00:00:00:00:01"));
        // Loopback addresses have no neighbour entry, for the Java reader and the native one.
        assertEquals("00:00:00:00:00:00", VendorLookup.getHardwareAddress("127.0.0.1"));
        assertEquals("00:00:00:00:00:00", VendorLookup.getHardwareAddressForQ("127.0.0.1"));
    }

    private static void entry(ByteArrayOutputStream out, String name, int flags) {
        // Writes one 18-byte name entry: the name padded with spaces or cut to 15 bytes, a suffix
        // byte of 0, then the flags high byte first, so 0x8400 writes 0x84 and then 0x00.
        out.write((name + "               ").substring(0, 15).getBytes(), 0, 15);
        out.write(0x00);
        out.write(flags >> 8);
        out.write(flags & 0xff);
    }

    @Test
    public void netbiosNameIsTheFirstUniqueWorkstationNameAndEmptyWithoutAnswer() throws Exception {
        try (DatagramSocket responder = new DatagramSocket(new InetSocketAddress("127.0.0.7", 137))) {
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[512], 512);
                    responder.receive(query);
                    byte[] q = query.getData();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Header: the query's id, a response with one answer; then the query's name.
                    out.write(new byte[]{q[0], q[1], (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0});
                    // Copies the 34-byte encoded name that follows the query's 12-byte header.
                    out.write(q, 12, 34);
                    // Answer type 0x21 (node status), class 1, TTL 0, and data length 1 + 3 * 18 =
                    // 55, which is one count byte and three entries; the count 3 follows.
                    out.write(new byte[]{0, 0x21, 0, 1, 0, 0, 0, 0, 0, 1 + 3 * 18, 3});
                    // In node status the 0x8000 flag marks a group name, so WORKGROUP is skipped
                    // and LOOPBACK-PC is the first unique name.
                    entry(out, "WORKGROUP", 0x8400);
                    entry(out, "LOOPBACK-PC", 0x0400);
                    entry(out, "OTHER", 0x0400);
                    responder.send(new DatagramPacket(out.toByteArray(), out.size(), query.getSocketAddress()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answer.start();
            assertEquals("LOOPBACK-PC", new HostScan().gethostnamenew("127.0.0.7"));
            // Joining makes sure the responder thread has finished before try-with-resources
            // closes its socket.
            answer.join();
        }
        long start = System.currentTimeMillis();
        assertEquals("", new HostScan().gethostnamenew("127.0.0.8"));
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void pingHostReturnsPingsOutputAndNothingForANameItCannotResolve() throws Exception {
        LoopbackHost.setUp();
        // pingHost returns the ping command's text, and "3 packets transmitted" shows three probes
        // were sent.
        assertTrue(SubnetScanTask.pingHost("127.0.0.1").contains("3 packets transmitted"));
        // A label longer than DNS allows fails to resolve before any query is sent.
        assertEquals("", SubnetScanTask.pingHost("a".repeat(64) + ".invalid"));
    }
}
