// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.job.internal;

import android.os.Handler;
import android.os.Looper;

public final class Manager {

    /** Posts to the main thread. */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private Manager() {
    }
}
