// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.dialog;

public final class DialogUtil {

    /** A button action that does nothing but close the dialog. */
    public static final Command NOOP = new Command() {
        @Override
        public void apply() {
        }
    };

    private DialogUtil() {
    }
}
