package com.torlatec.ironking.util.BitmapZipUtils;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's internal cache and files directories, the two that the settings screen
 * measures as the cache. The directories themselves stay.
 */
public class DataCleanManager {

    private DataCleanManager() {
    }

    /**
     * Deletes everything under context.getCacheDir().
     */
    public static void cleanInternalCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    /**
     * Deletes everything under context.getFilesDir().
     */
    public static void cleanFiles(Context context) {
        deleteContents(context.getFilesDir());
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
