// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.collection;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** An immutable array of items. */
public final class MyArray<E> implements Iterable<E> {

    private static final MyArray<Object> EMPTY = new MyArray<>(new Object[0]);

    private final Object[] items;

    private MyArray(Object[] items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    public static <E> MyArray<E> emptyArray() {
        return (MyArray<E>) EMPTY;
    }

    @SafeVarargs
    public static <E> MyArray<E> from(E... items) {
        return new MyArray<>(Arrays.copyOf(items, items.length, Object[].class));
    }

    public static <E> MyArray<E> from(List<E> items) {
        return new MyArray<>(items.toArray());
    }

    public int size() {
        return items.length;
    }

    public boolean isEmpty() {
        return items.length == 0;
    }

    public boolean nonEmpty() {
        return items.length != 0;
    }

    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) items[index];
    }

    public MyArray<E> filter(MyPredicate<E> predicate) {
        Object[] result = new Object[items.length];
        int count = 0;
        for (E item : this) {
            if (predicate.apply(item)) {
                result[count++] = item;
            }
        }
        return new MyArray<>(Arrays.copyOf(result, count));
    }

    /** A sorted copy; this array stays as it is. */
    @SuppressWarnings("unchecked")
    public MyArray<E> sort(Comparator<? super E> comparator) {
        Object[] result = items.clone();
        Arrays.sort(result, (Comparator<Object>) comparator);
        return new MyArray<>(result);
    }

    public <K> boolean contains(K key, MyMapper<E, K> keyAdapter) {
        return find(key, keyAdapter) != null;
    }

    /** The first item whose key equals the given key, or null. */
    public <K> E find(K key, MyMapper<E, K> keyAdapter) {
        for (E item : this) {
            K itemKey = keyAdapter.apply(item);
            if (itemKey == null ? key == null : itemKey.equals(key)) {
                return item;
            }
        }
        return null;
    }

    public String mkString(String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < items.length;
            }

            @Override
            @SuppressWarnings("unchecked")
            public E next() {
                if (index >= items.length) {
                    throw new NoSuchElementException();
                }
                return (E) items[index++];
            }
        };
    }
}
