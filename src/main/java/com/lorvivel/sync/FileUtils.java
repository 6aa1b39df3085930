package com.lorvivel.sync;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the SDK.
 */
public class FileUtils {

    /** Copies a raw resource into the file; false (and nothing kept) when it can't. */
    public static boolean copyRawResourceToFile(Context context, File file, int resId, String name) {
        try (InputStream in = context.getResources().openRawResource(resId);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            EventLogger.getInstance(context).log("FileUtils", "copy of " + name + " failed: " + e);
            file.delete();
            return false;
        }
    }
}
