/*
 * Loads a photo from a file path at reduced size, and turns a file: or content: image URI into
 * such a path. decodeFile first reads only the image bounds and picks a power-of-two sample size
 * from them. It then decodes for real through the same stream-opening helper, which closes its
 * stream and yields null on an I/O error.
 */
package de.rennotia.android.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding of attached photos.
 */
public final class ImageUtils {

    private static final int MAX_SIDE = 1024;

    private ImageUtils() {
    }

    /**
     * Decodes the file downsampled so that its longer side is at most 1024 px; null when it cannot
     * be decoded.
     */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, BitmapFactory returns no bitmap and only fills outWidth and
        // outHeight, which the loop below reads.
        bounds.inJustDecodeBounds = true;
        decode(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side divided by it is at most 1024; e.g.
        // 3000x2000 gives 3000, 1500, 750, so inSampleSize becomes 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE)
            options.inSampleSize *= 2;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The file path behind a file: or content: URI of an image, null when there is none.
     */
    public static String getPathFromUri(Context ctx, Uri uri) {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // A content URI is resolved by asking its provider for the DATA column, and the first
            // row's value is taken as the path.
            Cursor cursor = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst())
                        return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
