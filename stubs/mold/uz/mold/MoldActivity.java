// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the fragment named in EXTRA_FRAGMENT as its whole content. Back closes it (no back stack
 * is kept), returning to the screen below.
 */
public class MoldActivity extends FragmentActivity {

    static final String EXTRA_FRAGMENT = "uz.mold.fragment";
    static final String TAG_CONTENT = "uz.mold.content";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the content fragment itself.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), name);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, TAG_CONTENT)
                    .commitNow();
        }
    }
}
