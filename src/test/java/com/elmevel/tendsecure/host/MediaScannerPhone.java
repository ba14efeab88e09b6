package com.elmevel.tendsecure.host;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URLConnection;

/**
 * The phone's media scanner: each file handed to it is entered in the media store (videos, images,
 * other files each in their own table) and the caller hears back with the file's content address,
 * as the phone's scanner service answers. Robolectric's own scanner only notes the paths and
 * never answers; robolectric.properties gives every test this one.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerPhone {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            String mimeType = mimeTypes != null && i < mimeTypes.length && mimeTypes[i] != null
                    ? mimeTypes[i] : URLConnection.guessContentTypeFromName(path);
            Uri table = MediaStore.Files.getContentUri("external");
            if (mimeType != null && mimeType.startsWith("video/")) {
                table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mimeType != null && mimeType.startsWith("image/")) {
                table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            Uri uri = context.getContentResolver().insert(table, values);
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
            }
        }
    }
}
