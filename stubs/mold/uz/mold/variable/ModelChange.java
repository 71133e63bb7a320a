// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.variable;

public interface ModelChange {

    void onChange();
}
