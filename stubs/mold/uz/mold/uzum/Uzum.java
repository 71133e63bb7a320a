// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.uzum;

public final class Uzum {

    private Uzum() {
    }

    public static <E> E toValue(String json, UzumAdapter<E> adapter) {
        return adapter.read(json);
    }

    public static <E> String toJson(E value, UzumAdapter<E> adapter) {
        return adapter.write(value);
    }
}
