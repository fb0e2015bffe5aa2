package util;

/**
 * Small helpers for string arrays read from resources.
 */
public final class StringArrays {
    private StringArrays() {
    }

    /**
     * Exact match against every element; a null array holds nothing.
     */
    public static boolean contains(String[] array, String value) {
        if (array == null) return false;
        for (String s : array) {
            if (s != null && s.equals(value)) return true;
        }
        return false;
    }
}
