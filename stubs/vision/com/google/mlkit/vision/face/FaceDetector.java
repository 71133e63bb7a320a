// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served): finds the face in an
// InputImage's grey plane the plain way of the face engine stand-in (uz.datalab.face.FaceRegion, the
// region that differs from the plain background), on a background thread, and keeps a face's tracking
// id while its box overlaps the one of the previous frame. Written from the project's callers.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import uz.datalab.face.FaceRegion;

public class FaceDetector {

    /** Detection runs here; listeners added without an executor run on the main thread, as with ML Kit. */
    private static final Executor      EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "face-detection");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger NEXT_ID  = new AtomicInteger(1);

    /** Share of the face box added on each side, so that the box spans the whole head with some background. */
    private static final float MARGIN = 0.2f;
    /** A face spans at least this share of the image width. */
    private static final float MIN_FACE = 0.1f;

    private final FaceDetectorOptions options;
    private       Rect                lastBox;
    private       int                 lastId;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> detect(image));
    }

    /** Holds no native resources: nothing to release. */
    public void close() {
    }

    private synchronized List<Face> detect(InputImage image) {
        int w = image.getWidth(), h = image.getHeight();
        ByteBuffer buffer = image.getByteBuffer();
        if (buffer == null) throw new IllegalArgumentException("Only byte buffer images are supported");
        // NV21 and YV12 both start with the w x h grey (Y) plane.
        byte[] grey = new byte[w * h];
        ByteBuffer plane = buffer.duplicate();
        plane.rewind();
        plane.get(grey);

        int[] region = FaceRegion.find(grey, w, h, Math.round(MIN_FACE * w), FaceRegion.DEFAULT_BORDER,
                FaceRegion.DEFAULT_THRESHOLD, FaceRegion.DEFAULT_LINE_FRACTION, FaceRegion.DEFAULT_MIN_LINE,
                FaceRegion.DEFAULT_MIN_FILL);
        if (region == null) {
            lastBox = null;
            return Collections.emptyList();
        }
        int marginX = Math.round((region[2] - region[0]) * MARGIN);
        int marginY = Math.round((region[3] - region[1]) * MARGIN);
        Rect box = upright(Math.max(0, region[0] - marginX), Math.max(0, region[1] - marginY),
                Math.min(w, region[2] + marginX), Math.min(h, region[3] + marginY), w, h, image.getRotationDegrees());

        Integer trackingId = null;
        // Only tracking is read from the options; ML Kit also applies their mode, minimum face
        // size and classification settings.
        if (options.tracking) {
            if (lastBox == null || !Rect.intersects(lastBox, box)) {
                lastId = NEXT_ID.getAndIncrement();
            }
            lastBox = box;
            trackingId = lastId;
        }
        // At most one face per frame; ML Kit reports every face it finds.
        List<Face> faces = new ArrayList<>(1);
        faces.add(new Face(box, trackingId));
        return faces;
    }

    /** The box in the image turned clockwise by rotation degrees, as the upright frame is drawn. */
    private static Rect upright(int left, int top, int right, int bottom, int w, int h, int rotation) {
        switch (rotation) {
            case 90:
                return new Rect(h - bottom, left, h - top, right);
            case 180:
                return new Rect(w - right, h - bottom, w - left, h - top);
            case 270:
                return new Rect(top, w - right, bottom, w - left);
            default:
                return new Rect(left, top, right, bottom);
        }
    }
}
