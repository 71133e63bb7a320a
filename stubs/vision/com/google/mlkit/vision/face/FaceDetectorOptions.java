// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served): the options the
// project's callers set. Written from the callers; only tracking changes what the stand-in does.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int LANDMARK_MODE_NONE       = 1;
    public static final int CONTOUR_MODE_NONE        = 1;
    public static final int CLASSIFICATION_MODE_ALL  = 2;
    public static final int PERFORMANCE_MODE_FAST    = 1;

    final boolean tracking;

    private FaceDetectorOptions(boolean tracking) {
        this.tracking = tracking;
    }

    public static class Builder {

        private boolean tracking;

        public Builder enableTracking() {
            tracking = true;
            return this;
        }

        /** Accepted; no plain stand-in computes the smile and eye-open probabilities, which stay null. */
        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        /** Accepted; the stand-in works the same way in every mode. */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        /** Accepted; the stand-in finds no landmarks. */
        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        /** Accepted; the stand-in finds no contours. */
        public Builder setContourMode(int contourMode) {
            return this;
        }

        public FaceDetectorOptions build() {
            // Keeps only tracking; ML Kit's options also keep the four modes set above.
            return new FaceDetectorOptions(tracking);
        }
    }
}
