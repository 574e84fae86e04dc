package com.torlatec.ironking.util.BitmapZipUtils;

import com.torlatec.ironking.ui.BaseApplication;

import java.io.File;

/**
 * The app's working directories, made on first use. They only need the application context, so
 * they can be asked for before any activity exists.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Photos taken, their compressed copies and voice recordings. It lies in the app's external
     * files directory, which a camera app can write to, or in the internal files directory when
     * there is no external storage.
     */
    public static File getIconDir() {
        File base = BaseApplication.mContext.getExternalFilesDir(null);
        if (base == null || !(base.isDirectory() || base.mkdirs())) {
            base = BaseApplication.mContext.getFilesDir();
        }
        return makeDir(new File(base, "icon"));
    }

    /**
     * The image cache, inside the internal cache directory so that clearing the cache empties it.
     */
    public static File getCacheDir() {
        return makeDir(new File(BaseApplication.mContext.getCacheDir(), "images"));
    }

    private static File makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
