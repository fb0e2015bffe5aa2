/*
 * Orders Map.Entry objects by their Integer values in ascending order, through one shared
 * instance. An entry holding any other value type fails the cast.
 */
package app.vision;

import java.util.Comparator;
import java.util.Map;

public final class EntryValueComparator implements Comparator {
    public static final EntryValueComparator INSTANCE = new EntryValueComparator();

    private EntryValueComparator() {
    }

    @Override // java.util.Comparator
    public int compare(Object object, Object object2) {
        return ((Integer) ((Map.Entry) object).getValue()).compareTo((Integer) ((Map.Entry) object2).getValue());
    }
}
