// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.variable;

import java.util.ArrayList;
import java.util.List;

/** The listeners of a value bound to a view; VariableUtil.getModel returns it. */
public final class Model {

    private final List<ModelChange> listeners = new ArrayList<>();

    Model() {
    }

    public Model add(ModelChange listener) {
        listeners.add(listener);
        return this;
    }

    public void notifyListeners() {
        for (ModelChange listener : new ArrayList<>(listeners)) {
            listener.onChange();
        }
    }
}
