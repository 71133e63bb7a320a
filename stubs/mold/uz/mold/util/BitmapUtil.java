// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class BitmapUtil {

    private BitmapUtil() {
    }

    /** The bitmap as JPEG bytes; an empty array for null. */
    public static byte[] toBytes(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
