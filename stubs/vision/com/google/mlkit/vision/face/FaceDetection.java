// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served): the entry point the
// project's callers use. Written from the callers.
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
