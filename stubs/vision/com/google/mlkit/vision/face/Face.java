// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served): a face found in an
// image. Written from the project's callers.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import androidx.annotation.Nullable;

public class Face {

    private final Rect    boundingBox;
    @Nullable
    private final Integer trackingId;

    Face(Rect boundingBox, @Nullable Integer trackingId) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
    }

    /** The face box in the upright image (the frame turned by the InputImage's rotation). */
    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Kept while the face stays in view; null unless tracking is enabled. */
    @Nullable
    public Integer getTrackingId() {
        return trackingId;
    }

    /** Always null: no plain stand-in can tell a smile. */
    @Nullable
    public Float getSmilingProbability() {
        // ML Kit fills this when classification is enabled; this stub never does.
        return null;
    }

    /** Always null: no plain stand-in can tell an open eye. */
    @Nullable
    public Float getLeftEyeOpenProbability() {
        return null;
    }

    /** Always null: no plain stand-in can tell an open eye. */
    @Nullable
    public Float getRightEyeOpenProbability() {
        return null;
    }
}
