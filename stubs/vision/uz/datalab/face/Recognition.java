// Stand-in for the native face recognizer (MobileFaceNet, model mobilefacenet.param/.bin), which cannot
// be had: a face's vector is a small grey thumbnail of its region, mean-subtracted and L2-normalised
// (see FaceRegion), so grey camera frames and colour photos compare alike; the thumbnail size, the
// padding around the face and the sharpness of match() are read from the model files. Written from the
// project's callers.
package uz.datalab.face;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uz.mold.collection.MyArray;

public class Recognition {

    private final int   size;
    private final float pad;
    private final float power;

    public Recognition(File modelFolder) throws IOException {
        ModelFile model = new ModelFile(modelFolder, "mobilefacenet");
        size = model.getInt("size");
        pad = model.getFloat("pad");
        power = model.getFloat("power");
    }

    /** One vector per face of an RGBA image of w x h pixels. */
    public MyArray<Vector> getVector(byte[] rgba, int w, int h, MyArray<Detect.FaceInfo> faces) {
        if (faces.isEmpty()) return MyArray.emptyArray();
        byte[] grey = FaceRegion.toGrey(rgba, w, h, 4);
        List<Vector> result = new ArrayList<>();
        for (Detect.FaceInfo face : faces) {
            int[] box = {face.left, face.top, face.right, face.bottom};
            result.add(new Vector(FaceRegion.thumbnail(grey, w, h, box, face.background, size, pad)));
        }
        return MyArray.from(result);
    }

    /**
     * Similarity from 0 to 1: the cosine of the two vectors, negative counted as 0, raised to power so
     * that near-identical faces stay near 1 while merely alike ones fall well below the app's thresholds.
     */
    public float match(float[] a, float[] b) {
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        if (dot <= 0 || normA == 0 || normB == 0) return 0;
        return (float) Math.pow(Math.min(1, dot / Math.sqrt(normA * normB)), power);
    }
}
