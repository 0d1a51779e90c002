/*
 * Opens a SQLite database by file name under a fixed files path, returning null instead of
 * throwing when opening fails.
 */
package com.valvania.lan.scanner.utils;

import android.database.sqlite.SQLiteDatabase;

public class DbOpener {
    public static SQLiteDatabase openDatabase(String dbFileName) {
        // The default flags create the file if it is missing and skip localized collators.
        return openDatabase(dbFileName, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public static SQLiteDatabase openDatabase(String dbFileName, int flags) {
        try {
            return SQLiteDatabase.openDatabase("/data/data/com.valvania.lan.scanner/files/" + dbFileName, null, flags);
        } catch (Exception e) {
            return null;
        }
    }
}
