package uz.datalab.vision;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A face tracked across camera frames: the frame it was first seen in, its latest ML Kit
 * position, the recognized vector id and the emotion challenge (smile or close one eye) that
 * shows it is a live person. Frames update it on the detector's thread while the UI reads it, so
 * its state is guarded by the object's lock.
 */
public class Face {

    private static final int CHECK_NONE      = 0;
    private static final int CHECK_SMILE     = 1;
    private static final int CHECK_LEFT_EYE  = 2;
    private static final int CHECK_RIGHT_EYE = 3;

    /**
     * A smile passes above this probability, a closed eye below 1 minus it.
     */
    private static final float PROBABILITY_PASS = 0.7f;

    private static final Random RANDOM = new Random();

    public final int trackId;

    private final Bitmap frame;
    private Rect         faceBox;
    private PointF       center;

    private boolean recognized   = false;
    private String  vectorId     = "";
    private boolean emotionCheck = false;
    private int     pendingCheck = CHECK_NONE;

    public Face(Bitmap frame, com.google.mlkit.vision.face.Face face, PointF center) {
        Integer id = face.getTrackingId();
        // ML Kit gives a null tracking id when tracking is off, and -1 stands for that.
        this.trackId = id == null ? -1 : id;
        this.frame = frame;
        // Copies are kept, so later changes to ML Kit's box or the caller's point do not move this
        // face.
        this.faceBox = new Rect(face.getBoundingBox());
        this.center = new PointF(center.x, center.y);
    }

    public synchronized boolean isRecognized() {
        return recognized;
    }

    public synchronized void setRecognized(boolean recognized) {
        this.recognized = recognized;
    }

    @NonNull
    public synchronized String getVectorId() {
        return vectorId;
    }

    public synchronized void setVectorId(String vectorId) {
        this.vectorId = vectorId == null ? "" : vectorId;
    }

    /**
     * The face's box cut to the frame: the part to crop for recognition. With flip it is mirrored
     * across the frame's vertical centre line.
     */
    public synchronized Rect getBoundingBox(boolean flip) {
        Rect box = new Rect(faceBox);
        // center is the frame's centre, so twice it is the frame size. A centre of (240, 320) cuts
        // the box to 0, 0, 480, 640.
        box.intersect(0, 0, Math.round(center.x * 2), Math.round(center.y * 2));
        return flip ? mirror(box) : box;
    }

    /**
     * The box that ML Kit found, in the upright frame's coordinates, for the overlay to draw.
     * The overlay mirrors x, as the front camera's preview shows; flip (the back camera) mirrors
     * the box beforehand so that it lands where the unmirrored preview shows the face.
     */
    public synchronized Rect getVisionFaceBoundingBox(boolean flip) {
        Rect box = new Rect(faceBox);
        return flip ? mirror(box) : box;
    }

    private Rect mirror(Rect box) {
        int width = Math.round(center.x * 2);
        // A mirror across the vertical centre line. With width 480, left 100 and right 200 become
        // 280 and 380.
        return new Rect(width - box.right, box.top, width - box.left, box.bottom);
    }

    /**
     * Takes the face's position in a new frame and, when its probabilities show the pending
     * challenge, marks the emotion check as passed. Unknown (null) probabilities never pass.
     */
    public synchronized void setFirebaseVisionFace(com.google.mlkit.vision.face.Face face, PointF center) {
        this.faceBox = new Rect(face.getBoundingBox());
        this.center = new PointF(center.x, center.y);

        // Once passed, or with no challenge set, frames only update the position.
        if (emotionCheck || pendingCheck == CHECK_NONE) return;

        boolean passed;
        switch (pendingCheck) {
            case CHECK_SMILE:
                passed = isAbove(face.getSmilingProbability(), PROBABILITY_PASS);
                break;
            case CHECK_LEFT_EYE:
                // A closed eye means an open probability below about 0.3 (1 - 0.7).
                passed = isBelow(face.getLeftEyeOpenProbability(), 1 - PROBABILITY_PASS);
                break;
            case CHECK_RIGHT_EYE:
                passed = isBelow(face.getRightEyeOpenProbability(), 1 - PROBABILITY_PASS);
                break;
            default:
                passed = false;
        }
        if (passed) {
            emotionCheck = true;
            // The pending check is cleared, so getEmotionCheck reports none once the face has
            // passed.
            pendingCheck = CHECK_NONE;
        }
    }

    private static boolean isAbove(Float probability, float limit) {
        return probability != null && probability > limit;
    }

    private static boolean isBelow(Float probability, float limit) {
        return probability != null && probability < limit;
    }

    /**
     * True once the face passed its challenge, or at once when no challenge is enabled.
     */
    public synchronized boolean isEmotionCheck() {
        return emotionCheck;
    }

    /**
     * Sets one challenge, chosen at random among those enabled, unless one is already pending or
     * passed: a smile, and with wink closing the left or the right eye. With neither enabled the
     * face counts as checked.
     */
    public synchronized void prepareEmotionCheck(boolean smile, boolean wink) {
        // A pending challenge stays until it is passed. Calling this on every frame does not
        // choose a new one.
        if (emotionCheck || pendingCheck != CHECK_NONE) return;

        List<Integer> checks = new ArrayList<>(3);
        if (smile) checks.add(CHECK_SMILE);
        if (wink) {
            checks.add(CHECK_LEFT_EYE);
            checks.add(CHECK_RIGHT_EYE);
        }

        if (checks.isEmpty()) {
            emotionCheck = true;
        } else {
            // With smile and wink both enabled, each of the three is picked with chance 1/3, so
            // some wink with chance 2/3.
            pendingCheck = checks.get(RANDOM.nextInt(checks.size()));
        }
    }

    /**
     * The challenge pending now; all false when none is.
     */
    @NonNull
    public synchronized EmotionCheck getEmotionCheck() {
        // A snapshot that does not follow later changes to the face.
        return new EmotionCheck(pendingCheck);
    }

    /**
     * The frame the face was first seen in, as JPEG.
     */
    @NonNull
    public byte[] getFrameByByte() {
        // This needs no lock, because frame is final. Each call compresses again, at quality 90 of
        // 100.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return output.toByteArray();
    }

    public static class EmotionCheck {
        private final int check;

        private EmotionCheck(int check) {
            this.check = check;
        }

        public boolean isCheckSmile() {
            return check == CHECK_SMILE;
        }

        public boolean isCheckLeftEye() {
            return check == CHECK_LEFT_EYE;
        }

        public boolean isCheckRightEye() {
            return check == CHECK_RIGHT_EYE;
        }
    }
}
