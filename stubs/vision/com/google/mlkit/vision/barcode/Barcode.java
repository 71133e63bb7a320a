// Stand-in for ML Kit barcode scanning (the served 17.x scanner is native code that cannot load on a
// JVM, and moved this class out of this package): a code found in an image. Written from the callers.
package com.google.mlkit.vision.barcode;

import androidx.annotation.Nullable;

public class Barcode {

    @Nullable
    private final String rawValue;

    Barcode(@Nullable String rawValue) {
        this.rawValue = rawValue;
    }

    /** The code's text as encoded. */
    @Nullable
    public String getRawValue() {
        return rawValue;
    }
}
