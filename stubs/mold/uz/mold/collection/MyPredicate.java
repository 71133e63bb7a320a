// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.collection;

public interface MyPredicate<E> {

    boolean apply(E item);

    /** Compares two ints for a Comparator: negative, zero or positive. */
    static int compare(int a, int b) {
        return Integer.compare(a, b);
    }
}
