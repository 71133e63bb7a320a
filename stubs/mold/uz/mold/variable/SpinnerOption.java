// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.variable;

import uz.mold.collection.MyMapper;

/** One choice of a spinner: a key, the name shown and a value of the caller's own. */
public final class SpinnerOption {

    public static final MyMapper<SpinnerOption, String> KEY_ADAPTER = new MyMapper<SpinnerOption, String>() {
        @Override
        public String apply(SpinnerOption option) {
            return option.key;
        }
    };

    public final String key;
    public final CharSequence name;
    public final Object tag;

    public SpinnerOption(String key, CharSequence name, Object tag) {
        this.key = key;
        this.name = name;
        this.tag = tag;
    }
}
