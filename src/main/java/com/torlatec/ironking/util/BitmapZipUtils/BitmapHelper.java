/*
 * Keeps one shared BitmapUtils image loader, built on first use with a disk cache and an error
 * image for both loading and failure, and reports how many megabytes the app's files and cache
 * directories hold, rounded to one decimal.
 */
package com.torlatec.ironking.util.BitmapZipUtils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;
import com.torlatec.ironking.R;
import com.torlatec.ironking.ui.BaseApplication;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class BitmapHelper {

	private static BitmapUtils bitmapUtils = null;

	private BitmapHelper() {
	}

	public static BitmapUtils getBitmapUtils() {
		// Built only on the first call; later calls return the same instance.
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(BaseApplication.mContext, FileUtils.getCacheDir().getAbsolutePath(), 0.3f);
			bitmapUtils.configDefaultLoadingImage(R.mipmap.rc_grid_image_error);
			bitmapUtils.configDefaultLoadFailedImage(R.mipmap.rc_grid_image_error);
		}
		return bitmapUtils;
	}

	// 递归计算目录下的所有文件和目录总大小
	public static double getDirSize(File dir) {
		double size = 0;
		if (dir.exists()) {
			if (dir.isDirectory()) {
				File[] children = dir.listFiles();
				for (File child : children) {
					size += getDirSize(child);
				}
			} else {
				// Converts a file's byte length to megabytes, so 2097152 bytes adds 2.0.
				size = dir.length() / 1024.0 / 1024.0;
			}
		}
		return size;
	}

	// 计算 files 和 cache 目录总大小（MB），保留一位小数
	public static double getAccurateDirSize(Context context) {
		double size = getDirSize(context.getFilesDir()) + getDirSize(context.getCacheDir());
		// Keeps small but nonzero totals from rounding to 0.0, so 0.03 becomes 0.1.
		if (size > 0 && size < 0.1) {
			size = 0.1;
		}
		// Locale.US forces a '.' separator that parseDouble can read; 1.26 formats as "1.3 ".
		NumberFormat nf = new DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US));
		size = Double.parseDouble(nf.format(size));
		return size;
	}

}
