package com.torlatec.ironking.util.BitmapZipUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes the smaller JPEG copy of a picture that is uploaded instead of the original.
 */
public class BitmapZipUtils {

    /** The longest side a copy may have, in pixels. */
    private static final int MAX_SIDE = 1280;

    private static final int QUALITY = 80;

    private BitmapZipUtils() {
    }

    /**
     * Decodes the picture at path, halved as often as needed for its longer side to be at most
     * MAX_SIDE, and writes it as a JPEG to a new file in FileUtils.getIconDir(). The original is
     * left as it is.
     *
     * @return the copy's path, or null when the file is no readable image or cannot be written
     */
    public static String getsaveimage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (longSide / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(path, options);
        if (bitmap == null) {
            return null;
        }
        File copy = null;
        FileOutputStream out = null;
        try {
            // A new name each time, so a copy still being uploaded is never overwritten.
            copy = File.createTempFile("zip_", ".jpg", FileUtils.getIconDir());
            out = new FileOutputStream(copy);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return copy.getAbsolutePath();
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the file at path if there is one.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }
}
