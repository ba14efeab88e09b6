package com.renriza.mobilesdk;

import android.os.Environment;

import java.io.File;

/**
 * Helpers for files kept on external storage.
 */
public class FileUtils {

    private FileUtils() {
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the file fileName inside the folder dirName at the top of external storage, creating
     * the folder when missing. The file itself is not created. Null when the folder can't be made.
     */
    public static File getFileInExternalStorageDir(String dirName, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtils.println("FileUtils", "Could not create directory " + dir.getAbsolutePath());
            return null;
        }
        return new File(dir, fileName);
    }
}
