// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.variable;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Binds values to views: a change in the view updates the value and tells the view's Model. */
public final class VariableUtil {

    private static final Map<View, Model> MODELS = new WeakHashMap<>();

    private VariableUtil() {
    }

    /** The model of a bound view, or null when the view is null or not bound. */
    public static Model getModel(View view) {
        return view == null ? null : MODELS.get(view);
    }

    public static void bind(EditText editText, final ValueString value) {
        final Model model = new Model();
        MODELS.put(editText, model);
        editText.setText(value.getValue());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                value.setValue(s.toString());
                model.notifyListeners();
            }
        });
    }

    /** The spinner lists the options' names; choosing one makes it the value. */
    public static void bind(Spinner spinner, final ValueSpinner value) {
        final Model model = new Model();
        MODELS.put(spinner, model);
        List<CharSequence> names = new ArrayList<>();
        for (SpinnerOption option : value.getOptions()) {
            names.add(option.name);
        }
        ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        SpinnerOption current = value.getValue();
        for (int i = 0; i < value.getOptions().size(); i++) {
            if (value.getOptions().get(i) == current) {
                spinner.setSelection(i);
            }
        }
        // The spinner reports its first shown position once laid out; only a move away from it
        // is a choice (with no value yet the first option is shown but not chosen).
        final int[] shown = {spinner.getSelectedItemPosition()};
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == shown[0]) {
                    return;
                }
                shown[0] = position;
                value.setValue(value.getOptions().get(position));
                model.notifyListeners();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
