package uz.datalab.face;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Folders of the face engine's files and the pixel layout that Detect and Recognition read.
 */
public class FaceUtil {

    private static final String VECTOR_FOLDER = "face_vectors";
    private static final String MODEL_FOLDER  = "face_models";

    /**
     * The folder of the stored face vectors (see Vector), under the app's files. It is created
     * when missing.
     */
    public static String getVectorFolder(Context context) {
        return getFolder(context, VECTOR_FOLDER);
    }

    /**
     * The folder that the model files are copied into and read from, under the app's files. It is
     * created when missing.
     */
    public static String getModelFolder(Context context) {
        return getFolder(context, MODEL_FOLDER);
    }

    private static String getFolder(Context context, String name) {
        File folder = new File(context.getFilesDir(), name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    /**
     * The bitmap's pixels row by row, four bytes each in the order R, G, B, A.
     */
    public static byte[] getPixelsRGBA(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // A stride of w packs the rows with no gaps, so pixel (x, y) is at y * w + x and its bytes
        // start at 4 * (y * w + x).
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        byte[] rgba = new byte[pixels.length * 4];
        int index = 0;
        for (int color : pixels) {
            // getPixels gives packed ARGB ints and each cast keeps the low 8 bits of its shift, so
            // 0x80FF2010 becomes the bytes FF, 20, 10, 80.
            rgba[index++] = (byte) (color >> 16);
            rgba[index++] = (byte) (color >> 8);
            rgba[index++] = (byte) color;
            rgba[index++] = (byte) (color >>> 24);
        }
        return rgba;
    }
}
