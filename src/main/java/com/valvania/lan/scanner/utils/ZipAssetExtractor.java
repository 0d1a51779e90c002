package com.valvania.lan.scanner.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipAssetExtractor {

    /**
     * Unpacks every entry of an asset zip into destination. With overwrite false, existing files
     * and directories are left as they are.
     */
    public static void extractZipFromAssets(Context context, String source, String destination, boolean overwrite) throws IOException {
        //create target location folder if not exist
        File destinationDir = new File(destination);
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }

        InputStream is = context.getAssets().open(source);
        ZipInputStream zis = new ZipInputStream(is);

        ZipEntry ze;
        int size;
        // A 1 MiB copy buffer, reused for all entries.
        byte[] buffer = new byte[1024 * 1024];

        while ((ze = zis.getNextEntry()) != null) {
            // zapis do souboru
            if (ze.isDirectory()) {
                File fmd = new File(destination + File.separator + ze.getName());
                if (overwrite || !fmd.exists()) {
                    // mkdir creates only one level, so a nested directory needs its parent entry
                    // to come first.
                    fmd.mkdir();
                }
                continue;
            }
            File targetFile = new File(destination + File.separator + ze.getName());

            // The data of a skipped entry is passed over by the next getNextEntry call.
            if (overwrite || !targetFile.exists()) {
                targetFile.createNewFile();
                FileOutputStream fout = new FileOutputStream(targetFile);
                // cteni zipu a zapis
                while ((size = zis.read(buffer)) > 0) {
                    fout.write(buffer, 0, size);
                }
                fout.close();
            }
        }
        zis.close();
    }

}
