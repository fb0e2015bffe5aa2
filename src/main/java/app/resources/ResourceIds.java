/*
 * Holds two fixed resource identifiers, one of them set in a static block.
 */
package app.resources;

public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131297129;
    }

    public static final int defaultStyleId = 2131886152;
}
