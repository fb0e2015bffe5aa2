package app.resources2;

public final class ResourceIds {

    /**
     * Compile-time constant, so other classes inline the value and must be recompiled if it
     * changes.
     */
    public static final int defaultStyleId = 2131886152;
}
