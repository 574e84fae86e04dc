package com.lidroid.xutils;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for xUtils 2's BitmapUtils: the image loader's settings (disk cache directory, share
 * of memory for its cache, loading and failure images). This app configures one but displays its
 * images with another loader, so no loading is done here.
 */
public class BitmapUtils {

    private final Context context;
    private final File diskCacheDir;
    private final float memoryCachePercent;
    private int loadingImage;
    private int loadFailedImage;

    public BitmapUtils(Context context, String diskCachePath, float memoryCachePercent) {
        this.context = context.getApplicationContext();
        this.diskCacheDir = new File(diskCachePath);
        this.diskCacheDir.mkdirs();
        this.memoryCachePercent = memoryCachePercent;
    }

    public BitmapUtils configDefaultLoadingImage(int resId) {
        loadingImage = resId;
        return this;
    }

    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        loadFailedImage = resId;
        return this;
    }
}
