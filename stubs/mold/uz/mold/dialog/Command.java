// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.dialog;

/** The action of a dialog button. */
public interface Command {

    void apply();
}
