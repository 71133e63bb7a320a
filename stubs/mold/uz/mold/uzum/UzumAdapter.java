// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.uzum;

/** Converts one type to and from its JSON text. */
public interface UzumAdapter<E> {

    E read(String json);

    String write(E value);
}
