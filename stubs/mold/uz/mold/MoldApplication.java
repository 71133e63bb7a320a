// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold;

import android.app.Application;
import android.content.Context;

/** Application base that keeps itself as the context for reading resources. */
public class MoldApplication extends Application {

    private static Context resourceContext;

    public static Context getResourceContext() {
        return resourceContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resourceContext = this;
    }
}
