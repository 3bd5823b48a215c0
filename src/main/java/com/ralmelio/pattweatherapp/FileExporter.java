/*
 * export walks every name the context lists for its private files and streams each one into the
 * public Download folder, creating that folder first if it is missing. A file that fails is logged
 * and skipped, so the rest are still copied, and a file of the same name already in Download is
 * overwritten.
 */
package com.ralmelio.pattweatherapp;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the files the app keeps in its private storage to the shared Download folder, under the
 * same names.
 */
public class FileExporter {
    private static final String LOG_TAG = FileExporter.class.getSimpleName();
    private final Context context;

    public FileExporter(Context context) {
        this.context = context;
    }

    public void export() {
        File target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs runs only when the folder is not already a directory, and if it still cannot be
        // made, nothing is copied.
        if (!target.isDirectory() && !target.mkdirs()) {
            Log.e(LOG_TAG, "cannot make " + target);
            return;
        }
        for (String name : context.fileList()) {
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), name));
                 OutputStream out = new FileOutputStream(new File(target, name))) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "cannot export " + name, e);
            }
        }
    }
}
