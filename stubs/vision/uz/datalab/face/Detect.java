// Stand-in for the native face detector (MTCNN, models det1/det2/det3), which cannot be had: finds the
// face as the region that differs from the plain background (see FaceRegion), with the few rules it
// uses read from the det*.param / det*.bin files in the model folder. Written from the project's callers.
package uz.datalab.face;

import java.io.File;
import java.io.IOException;

import uz.mold.collection.MyArray;

public class Detect {

    /** A face found in an image: its box in pixels (right and bottom exclusive) and the background grey. */
    public static class FaceInfo {
        final int left;
        final int top;
        final int right;
        final int bottom;
        final int background;

        FaceInfo(int[] region) {
            left = region[0];
            top = region[1];
            right = region[2];
            bottom = region[3];
            background = region[4];
        }
    }

    private final int   border;
    private final int   threshold;
    private final float lineFraction;
    private final int   minLine;
    private final float minFill;
    private volatile int minFaceSize;

    public Detect(File modelFolder) throws IOException {
        ModelFile det1 = new ModelFile(modelFolder, "det1");
        ModelFile det2 = new ModelFile(modelFolder, "det2");
        ModelFile det3 = new ModelFile(modelFolder, "det3");
        border = det1.getInt("border");
        threshold = det1.getInt("threshold");
        lineFraction = det2.getFloat("line_fraction");
        minLine = det2.getInt("min_line");
        minFaceSize = det3.getInt("min_face_size");
        minFill = det3.getFloat("min_fill");
    }

    public void setMinFaceSize(int minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    public int getMinFaceSize() {
        return minFaceSize;
    }

    /** Faces in an image of w x h pixels with channels bytes each (4 = RGBA); none gives an empty array. */
    public MyArray<FaceInfo> detect(byte[] rgba, int w, int h, int channels) {
        byte[] grey = FaceRegion.toGrey(rgba, w, h, channels);
        int[] region = FaceRegion.find(grey, w, h, minFaceSize, border, threshold, lineFraction, minLine, minFill);
        if (region == null) return MyArray.emptyArray();
        return MyArray.from(new FaceInfo(region));
    }
}
