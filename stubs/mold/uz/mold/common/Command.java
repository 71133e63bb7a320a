// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.common;

public interface Command {

    void apply();
}
