/*
 * A growable array list that returns elements by index and matches removals by reference. count
 * marks how many slots of items are live; slots past it may still hold old references.
 */
package unnamed;

public final class ObjectList<T> {

    Object[] items = new Object[10];
    
    private Object[] scratch = new Object[1]; // used from get()
    
    int count = 0;

    public ObjectList() {
    }

    public final void add(Object o) {
        if (count == items.length) {
            // Grows by four slots at a time: 10, then 14, then 18.
            Object[] newItems = new Object[count + 4];
            System.arraycopy(items, 0, newItems, 0, items.length);
            items = newItems;
        }
        items[count] = o;
        count++;
    }

    public final boolean remove(Object o) {
        for (int i = 0; i < count; i++) {
            // Identity match; only the first occurrence is removed, and later items shift down
            // one.
            if (o == items[i]) {
                System.arraycopy(items, i + 1, items, i, count - 1 - i);
                count--;
                return true;
            }
        }
        return false;
    }

    public final void clear() {
        count = 0;
    }

    public final int size() {
        return count;
    }

    public final T get(int index) {
        // Out-of-range indexes return null instead of throwing.
        if (index < 0 || index >= count) {
            return null;
        }
        System.arraycopy(items, index, scratch, 0, 1);
        return (T) scratch[0];
    }

    public final void addFirst(Object o, int spare) {
        // The new array is sized exactly count + 1, so the next add grows it again.
        Object[] newItems = new Object[count + 1];
        System.arraycopy(items, 0, newItems, 0, 0);
        newItems[0] = o;
        System.arraycopy(items, 0, newItems, 1, count);
        items = newItems;
        count++;
    }
}
