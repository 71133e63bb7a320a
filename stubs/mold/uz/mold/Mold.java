// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** Opens a MoldFragment as the content of a new MoldActivity and finds it again. */
public final class Mold {

    private Mold() {
    }

    public static void openContent(Activity activity, Class<? extends MoldFragment> fragmentClass) {
        Intent intent = new Intent(activity, MoldActivity.class);
        intent.putExtra(MoldActivity.EXTRA_FRAGMENT, fragmentClass.getName());
        activity.startActivity(intent);
    }

    /** The content fragment of a MoldActivity, or null for any other activity. */
    public static MoldFragment getContentFragment(Activity activity) {
        if (!(activity instanceof MoldActivity)) {
            return null;
        }
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(MoldActivity.TAG_CONTENT);
        return fragment instanceof MoldFragment ? (MoldFragment) fragment : null;
    }
}
