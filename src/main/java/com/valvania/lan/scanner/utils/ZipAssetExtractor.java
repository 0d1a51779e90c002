/*
 * Extracts every entry of a zip archive read from the app's assets into a destination folder,
 * creating folders as needed. Entries are read in order from one ZipInputStream. Directory entries
 * become folders, and file entries are streamed to disk through a 1 MiB buffer. Existing files are
 * skipped unless overwrite is true.
 */
package com.valvania.lan.scanner.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipAssetExtractor {

    public static void extractZipFromAssets(Context context, String source, String destination, boolean overwrite) throws IOException {
        //create target location folder if not exist
        File destinationDir = new File(destination);
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }

        // Throws IOException for a missing asset before any entry is read.
        InputStream is = context.getAssets().open(source);
        ZipInputStream zis = new ZipInputStream(is);

        ZipEntry ze;
        int size;
        byte[] buffer = new byte[1024 * 1024];

        try {
            while ((ze = zis.getNextEntry()) != null) {
                // zapis do souboru
                if (ze.isDirectory()) {
                    File fmd = new File(destination + File.separator + ze.getName());
                    if (overwrite || !fmd.exists()) {
                        // mkdirs also creates parents that have no entry of their own.
                        fmd.mkdirs();
                    }
                    continue;
                }
                // Entry names are appended to the destination as they are, so a name such as
                // db/x.db lands in a subfolder.
                File targetFile = new File(destination + File.separator + ze.getName());

                if (overwrite || !targetFile.exists()) {
                    // An archive need not list a file's folder before the file.
                    targetFile.getParentFile().mkdirs();
                    // createNewFile returns false for an existing file, and FileOutputStream then
                    // truncates it.
                    targetFile.createNewFile();
                    FileOutputStream fout = new FileOutputStream(targetFile);
                    try {
                        // cteni zipu a zapis
                        while ((size = zis.read(buffer)) > 0) {
                            fout.write(buffer, 0, size);
                        }
                    } finally {
                        fout.close();
                    }
                }
            }
        } finally {
            // Closing zis also closes the asset stream it wraps.
            zis.close();
        }
    }

}
