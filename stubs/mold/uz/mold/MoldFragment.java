// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Fragment whose view is an empty container that setContentView fills. */
public class MoldFragment extends Fragment {

    private FrameLayout container;
    private ViewSetup vsRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        return container;
    }

    public void setContentView(int layoutRes) {
        setContentView(LayoutInflater.from(container.getContext()).inflate(layoutRes, container, false));
    }

    public void setContentView(View view) {
        container.removeAllViews();
        container.addView(view);
        vsRoot = new ViewSetup(view);
    }

    /** Set by setContentView. */
    public ViewSetup getVsRoot() {
        return vsRoot;
    }

    /** Refreshes the content; nothing to do unless a subclass says so. */
    public void reloadContent() {
    }

    /** Requests those of the permissions that are not granted yet. */
    public void checkSelfPermission(int requestCode, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    public View findViewById(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }
}
