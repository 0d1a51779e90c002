package com.valvania.lan.scanner.network;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvania.lan.scanner.main.HostScan;
import com.valvania.lan.scanner.utils.DbOpener;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * MAC addresses from the kernel's neighbour table, and their vendors from nic_ref.db.
 */
public class VendorLookup {
    private static final String NO_MAC = "00:00:00:00:00:00";

    /** Reads /proc/net/arp, whose lines are: IP, HW type, flags, MAC, mask, device. */
    public static String getHardwareAddress(String ip) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 3 && fields[0].equals(ip) && fields[3].matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) {
                    return fields[3];
                }
            }
        } catch (IOException e) {
            // no readable table: no entry
        }
        return NO_MAC;
    }

    /** From Android 10 the table is closed to the Java side, so the native reader is used. */
    public static String getHardwareAddressForQ(String ip) {
        return new HostScan().getmacaddr(ip);
    }

    /**
     * The vendor registered for the MAC's first six hex digits, or null when nic_ref.db has none.
     * The MAC may be given with or without colons.
     */
    public static String lookupVendor(String mac) {
        String key = mac.replace(":", "").toUpperCase();
        if (key.length() < 6) return null;
        SQLiteDatabase db = DbOpener.openDatabase("nic_ref.db", SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        if (db == null) return null;
        try (Cursor cursor = db.rawQuery("select vendorname from nic where macaddr=?", new String[]{key.substring(0, 6)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }
}
