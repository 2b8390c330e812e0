package com.selderex.mobibrevet.helper;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Downloaded files (ads JSON and images), kept under their bare key name in the app's files
 * directory so that Context.openFileInput(key) reads them too.
 */
public class FileCache {

    // null when the file is not cached
    public static File getFileForKey(Context ctx, String key) {
        File file = new File(ctx.getFilesDir(), key);
        return file.isFile() ? file : null;
    }

    // Epoch milliseconds of the last write, or null when the file is not cached
    public static Long getLastModificationDateForFile(Context ctx, String key) {
        File file = getFileForKey(ctx, key);
        return file != null && file.lastModified() > 0 ? file.lastModified() : null;
    }

    public static void putFile(Context ctx, String key, byte[] data) throws IOException {
        FileOutputStream out = ctx.openFileOutput(key, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // Deletes every plain file of the cache whose name is not in excludedKeys
    public static void resetFileCacheExcludingFiles(Context ctx, List<String> excludedKeys) {
        File[] files = ctx.getFilesDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && !excludedKeys.contains(file.getName())) file.delete();
        }
    }
}
