// Stand-in helper for the native face engine (MTCNN / MobileFaceNet), which cannot be had: the plain
// pixel work shared by the stand-ins uz.datalab.face.Detect, uz.datalab.face.Recognition and
// com.google.mlkit.vision.face.FaceDetector. Written from the project's callers.
package uz.datalab.face;

/**
 * Finds the face as the region of a grey image that differs clearly from its plain background, and
 * turns a region into a small normalised grey thumbnail.
 */
public final class FaceRegion {

    /** Default rules, also used by the ML Kit face detection stand-in, which reads no model files. */
    public static final int   DEFAULT_BORDER        = 2;
    public static final int   DEFAULT_THRESHOLD     = 32;
    public static final float DEFAULT_LINE_FRACTION = 0.01f;
    public static final int   DEFAULT_MIN_LINE      = 2;
    public static final float DEFAULT_MIN_FILL      = 0.2f;

    private FaceRegion() {
    }

    /** Grey levels (BT.601 luma) of an image with 1 (grey), 3 (RGB) or 4 (RGBA) bytes per pixel. */
    public static byte[] toGrey(byte[] pixels, int w, int h, int channels) {
        int n = w * h;
        byte[] grey = new byte[n];
        if (channels < 3) {
            for (int i = 0; i < n; i++) grey[i] = pixels[i * channels];
            return grey;
        }
        for (int i = 0, p = 0; i < n; i++, p += channels) {
            int r = pixels[p] & 0xFF, g = pixels[p + 1] & 0xFF, b = pixels[p + 2] & 0xFF;
            grey[i] = (byte) ((77 * r + 150 * g + 29 * b + 128) >> 8);
        }
        return grey;
    }

    /**
     * Returns {left, top, right, bottom, background} (right and bottom exclusive) of the region whose
     * grey level differs from the background by more than threshold, or null when there is none of at
     * least minSize pixels on its longer side. The background is the median grey of a frame of border
     * pixels around the image. Rows and columns count as part of the region when at least lineFraction
     * of them (and minLine pixels) differ; the region must differ over minFill of its box.
     */
    public static int[] find(byte[] grey, int w, int h, int minSize, int border, int threshold,
                             float lineFraction, int minLine, float minFill) {
        if (w <= 0 || h <= 0) return null;
        int background = borderMedian(grey, w, h, Math.max(1, border));

        int[] rowCount = new int[h];
        int[] colCount = new int[w];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                if (Math.abs((grey[row + x] & 0xFF) - background) > threshold) {
                    rowCount[y]++;
                    colCount[x]++;
                }
            }
        }

        int top = firstLine(rowCount, Math.max(minLine, (int) Math.ceil(lineFraction * w)), true);
        int left = firstLine(colCount, Math.max(minLine, (int) Math.ceil(lineFraction * h)), true);
        if (top < 0 || left < 0) return null;
        int bottom = firstLine(rowCount, Math.max(minLine, (int) Math.ceil(lineFraction * w)), false) + 1;
        int right = firstLine(colCount, Math.max(minLine, (int) Math.ceil(lineFraction * h)), false) + 1;
        if (Math.max(right - left, bottom - top) < minSize) return null;

        long inside = 0;
        for (int y = top; y < bottom; y++) {
            int row = y * w;
            for (int x = left; x < right; x++) {
                if (Math.abs((grey[row + x] & 0xFF) - background) > threshold) inside++;
            }
        }
        if (inside < minFill * (right - left) * (long) (bottom - top)) return null;

        return new int[]{left, top, right, bottom, background};
    }

    private static int firstLine(int[] counts, int min, boolean fromStart) {
        for (int i = 0; i < counts.length; i++) {
            int index = fromStart ? i : counts.length - 1 - i;
            if (counts[index] >= min) return index;
        }
        return -1;
    }

    private static int borderMedian(byte[] grey, int w, int h, int border) {
        int[] histogram = new int[256];
        int total = 0;
        for (int y = 0; y < h; y++) {
            boolean edgeRow = y < border || y >= h - border;
            int row = y * w;
            for (int x = 0; x < w; x++) {
                if (edgeRow || x < border || x >= w - border) {
                    histogram[grey[row + x] & 0xFF]++;
                    total++;
                }
            }
        }
        int seen = 0;
        for (int level = 0; level < 256; level++) {
            seen += histogram[level];
            if (seen * 2 >= total) return level;
        }
        return 255;
    }

    /**
     * A size x size grey thumbnail of the box {left, top, right, bottom} widened by pad of its size on
     * each side (pixels outside the image count as background), each cell the mean of the pixels it
     * covers, then mean-subtracted and L2-normalised, so that brightness and contrast drop out.
     */
    public static float[] thumbnail(byte[] grey, int w, int h, int[] box, int background, int size, float pad) {
        float boxW = box[2] - box[0], boxH = box[3] - box[1];
        float x0 = box[0] - pad * boxW, y0 = box[1] - pad * boxH;
        float cellW = boxW * (1 + 2 * pad) / size, cellH = boxH * (1 + 2 * pad) / size;
        int samplesX = Math.max(1, Math.min(8, (int) Math.ceil(cellW)));
        int samplesY = Math.max(1, Math.min(8, (int) Math.ceil(cellH)));

        float[] v = new float[size * size];
        double mean = 0;
        for (int cy = 0; cy < size; cy++) {
            for (int cx = 0; cx < size; cx++) {
                double sum = 0;
                for (int sy = 0; sy < samplesY; sy++) {
                    int y = (int) Math.floor(y0 + (cy + (sy + .5f) / samplesY) * cellH);
                    for (int sx = 0; sx < samplesX; sx++) {
                        int x = (int) Math.floor(x0 + (cx + (sx + .5f) / samplesX) * cellW);
                        sum += x < 0 || y < 0 || x >= w || y >= h ? background : grey[y * w + x] & 0xFF;
                    }
                }
                float cell = (float) (sum / (samplesX * samplesY));
                v[cy * size + cx] = cell;
                mean += cell;
            }
        }
        mean /= v.length;
        double norm = 0;
        for (int i = 0; i < v.length; i++) {
            v[i] -= (float) mean;
            norm += v[i] * v[i];
        }
        norm = Math.sqrt(norm);
        if (norm > 0) {
            for (int i = 0; i < v.length; i++) v[i] /= (float) norm;
        }
        return v;
    }
}
