// Stand-in for the vision server's face comparison behind face_identify: the face is the region that
// differs from the picture's border colour, its vector a normalised 16x16 grey thumbnail of that region,
// compared by cosine similarity.
package stubserver;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

final class FaceMatch {
    static final int SIZE = 16;
    static final double THRESHOLD = 0.8;
    private static final int DIFF = 48;

    private FaceMatch() {
    }

    /** Bounding box of the pixels that differ from the mean border colour, or null if none do. */
    static Rectangle faceBox(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < w; x++) {
            for (int y : new int[]{0, h - 1}) {
                int p = img.getRGB(x, y);
                r += p >> 16 & 255; g += p >> 8 & 255; b += p & 255; n++;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x : new int[]{0, w - 1}) {
                int p = img.getRGB(x, y);
                r += p >> 16 & 255; g += p >> 8 & 255; b += p & 255; n++;
            }
        }
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, y);
                int d = Math.max(Math.abs((p >> 16 & 255) - br),
                        Math.max(Math.abs((p >> 8 & 255) - bg), Math.abs((p & 255) - bb)));
                if (d > DIFF) {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        return maxX < 0 ? null : new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /** Unit-length vector of the box's grey thumbnail (mean removed), or null for a flat region. */
    static double[] vector(BufferedImage img, Rectangle box) {
        double[] v = new double[SIZE * SIZE];
        double mean = 0;
        for (int cy = 0; cy < SIZE; cy++) {
            for (int cx = 0; cx < SIZE; cx++) {
                int x0 = box.x + cx * box.width / SIZE, x1 = Math.max(x0 + 1, box.x + (cx + 1) * box.width / SIZE);
                int y0 = box.y + cy * box.height / SIZE, y1 = Math.max(y0 + 1, box.y + (cy + 1) * box.height / SIZE);
                double sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int p = img.getRGB(x, y);
                        sum += 0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255);
                    }
                }
                v[cy * SIZE + cx] = sum / ((x1 - x0) * (y1 - y0));
                mean += v[cy * SIZE + cx];
            }
        }
        mean /= v.length;
        double norm = 0;
        for (int i = 0; i < v.length; i++) {
            v[i] -= mean;
            norm += v[i] * v[i];
        }
        norm = Math.sqrt(norm);
        if (norm < 1e-6) return null;
        for (int i = 0; i < v.length; i++) v[i] /= norm;
        return v;
    }

    static double[] vector(BufferedImage img) {
        Rectangle box = faceBox(img);
        return box == null ? null : vector(img, box);
    }

    static double similarity(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }
}
