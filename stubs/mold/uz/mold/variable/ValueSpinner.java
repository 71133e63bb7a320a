// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.variable;

import uz.mold.collection.MyArray;

/** The option chosen among the given options; null while none is chosen. */
public final class ValueSpinner {

    private final MyArray<SpinnerOption> options;
    private SpinnerOption value;

    public ValueSpinner(MyArray<SpinnerOption> options, SpinnerOption value) {
        this.options = options;
        this.value = value;
    }

    public MyArray<SpinnerOption> getOptions() {
        return options;
    }

    public SpinnerOption getValue() {
        return value;
    }

    public void setValue(SpinnerOption value) {
        this.value = value;
    }
}
