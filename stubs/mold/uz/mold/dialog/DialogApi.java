// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.dialog;

import android.app.Application;

public final class DialogApi {

    private static Application application;

    private DialogApi() {
    }

    /** Called once from Application.onCreate. */
    public static void init(Application app) {
        application = app;
    }
}
