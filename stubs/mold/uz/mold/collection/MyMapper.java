// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.collection;

public interface MyMapper<E, R> {

    R apply(E item);
}
