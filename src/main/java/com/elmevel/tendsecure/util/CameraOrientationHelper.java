package com.elmevel.tendsecure.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * The purpose of this class is to determine the orientation of the image that was taken from a camera.
 * We determine the image orientation from the EXIF data. If we don't handle orientation properly the
 * picture might "face up" or "face down".
 */
public class CameraOrientationHelper {

    /**
     * Given a file, get its image orientation information.
     *
     * @param file the file to get orientation of
     * @return the orientation after processing
     */
    public static int resolveBitmapOrientation(File file) {
        // A null file throws NullPointerException here.
        return resolveBitmapOrientation(file.getAbsolutePath());
    }

    /**
     * Given a file path, get the image orientation information
     *
     * @param filePath the file to get orientation of
     * @return the orientation after processing
     */
    public static int resolveBitmapOrientation(String filePath) {
        int sessionOrientation;
        try {
            ExifInterface exif = new ExifInterface(filePath);

            // A missing tag reads as ORIENTATION_NORMAL.
            sessionOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            // 0 is ExifInterface.ORIENTATION_UNDEFINED, so after a read failure applyOrientation
            // returns the bitmap unchanged.
            sessionOrientation = 0;
        }
        return sessionOrientation;
    }

    /**
     * Given a bitmap and an orientation, apply that orientation
     *
     * @param bmp         the bitmap to apply the orientation to
     * @param orientation the orientation to apply
     * @return rotated bitmap
     */
    public static Bitmap applyOrientation(Bitmap bmp, int orientation) {
        int rotationAmount;
        // Only the three pure rotations are handled. Mirrored and transposed EXIF values fall
        // through unrotated.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAmount = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAmount = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAmount = 270;
                break;
            default:
                return bmp; // no rotation, return bitmap as it was
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAmount);
        // Returns a new bitmap; for 90 and 270 its width and height are swapped. The source bitmap
        // is not recycled here.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * Helper to make sure that bitmap is not too big in dimension by scaling it by a specified factor.
     *
     * @param src    source bitmap to resize
     * @param factor factor by which the resulting bitmap will be scaled. 0.5 = half the width and height, 4 = 4 times the width and height
     * @return resized bitmap
     */
    public static Bitmap resize(Bitmap src, float factor) {
        // let's ensure that we have a valid resizing factor
        if (factor > 0) {
            // Sizes are truncated: 1920x1080 at 0.5 gives 960x540.
            int newWidth = (int) (src.getWidth() * factor);
            int newHeight = (int) (src.getHeight() * factor);
            return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
        }
        // A factor of zero, a negative factor or NaN returns src itself.
        return src;
    }

}
