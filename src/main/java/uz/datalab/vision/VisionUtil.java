package uz.datalab.vision;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.Frame;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

/**
 * Bitmap helpers for the camera frames and the face crops.
 */
public class VisionUtil {

    /**
     * Converts an NV21 InputImage (as VisionDetector builds it from a camera frame) to an
     * ARGB_8888 bitmap turned upright by the image's rotation. A buffer that holds only the
     * luminance plane gives a grey bitmap.
     */
    @NonNull
    public static Bitmap getBitmapFromInputImage(InputImage image) {
        if (image.getFormat() != ImageFormat.NV21) {
            throw new IllegalArgumentException("Unsupported image format: " + image.getFormat());
        }
        int w = image.getWidth();
        int h = image.getHeight();

        // The duplicate shares the bytes but has its own position, so rewinding and reading here
        // leave the image's buffer as it was.
        ByteBuffer buffer = image.getByteBuffer().duplicate();
        buffer.rewind();
        byte[] nv21 = new byte[buffer.remaining()];
        buffer.get(nv21);

        Bitmap bitmap = Bitmap.createBitmap(nv21ToArgb(nv21, w, h), w, h, Bitmap.Config.ARGB_8888);

        int rotation = image.getRotationDegrees();
        if (rotation == 0) return bitmap;

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // For 90 and 270 the result is h wide and w high. With filter on, pixels are interpolated
        // while turning.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * Full range BT.601 (as the camera's NV21 frames are): the luminance plane of w * h bytes,
     * then one V, U pair for each 2x2 block. Missing chroma counts as neutral.
     */
    private static int[] nv21ToArgb(byte[] nv21, int w, int h) {
        int frameSize = w * h;
        // NV21 holds 1.5 bytes per pixel for even sizes. For 640x480 that is 307200 + 2 * 320 *
        // 240 = 460800.
        boolean hasChroma = nv21.length >= frameSize + 2 * ((w + 1) / 2) * ((h + 1) / 2);
        int[] argb = new int[frameSize];

        for (int y = 0; y < h; y++) {
            // Rows y and y + 1 share one chroma row of ((w + 1) / 2) * 2 bytes.
            int uvRow = frameSize + (y >> 1) * (((w + 1) / 2) * 2);
            for (int x = 0; x < w; x++) {
                int luma = nv21[y * w + x] & 0xFF;
                int v = 0;
                int u = 0;
                if (hasChroma) {
                    // x & ~1 picks the even column of the pair, so x 5 reads V at uvRow + 4 and U
                    // at uvRow + 5.
                    int uvIndex = uvRow + (x & ~1);
                    v = (nv21[uvIndex] & 0xFF) - 128;
                    u = (nv21[uvIndex + 1] & 0xFF) - 128;
                }
                // Fixed point with 10 fraction bits: 1.402, 0.344, 0.714, 1.772.
                int r = luma + ((1436 * v) >> 10);
                int g = luma - ((352 * u + 731 * v) >> 10);
                int b = luma + ((1815 * u) >> 10);
                // Clamping is needed. Luma 250 with v 100 gives r = 250 + 140 = 390, which becomes
                // 255.
                argb[y * w + x] = 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    /**
     * The part of the bitmap inside rect; the rect is first cut to the bitmap's bounds.
     */
    @NonNull
    public static Bitmap cropImage(Bitmap bitmap, Rect rect) {
        Rect crop = new Rect(rect);
        crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // A rect that overlaps only in part is cut. (-10, 20, 110, 220) in a 100x200 bitmap
        // becomes (0, 20, 100, 200).
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    /**
     * Scales the bitmap down, keeping its proportions, so that its longer side is at most
     * maxSide. A bitmap that already fits is returned as it is.
     */
    @NonNull
    public static Bitmap resizeByMaximum(Bitmap bitmap, int maxSide) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int longer = Math.max(w, h);
        if (longer <= maxSide) return bitmap;

        float scale = (float) maxSide / longer;
        // A 4000x3000 bitmap with maxSide 1000 becomes 1000x750. Math.max keeps a very thin side
        // from rounding to 0, which createScaledBitmap rejects.
        int newWidth = Math.max(1, Math.round(w * scale));
        int newHeight = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The frame's rotation code (Frame.ROTATION_0 to ROTATION_270) in degrees.
     */
    public static int getFrameMetadataRotation(Frame.Metadata metadata) {
        switch (metadata.getRotation()) {
            case Frame.ROTATION_90:
                return 90;
            case Frame.ROTATION_180:
                return 180;
            case Frame.ROTATION_270:
                return 270;
            case Frame.ROTATION_0:
            default:
                // Codes outside the four count as no rotation.
                return 0;
        }
    }
}
