package app.resources;

public final class ResourceIds {
    public static final int resourceId;

    static {
        // Assigned here rather than at the declaration, so this is not a compile-time constant and
        // is not inlined into callers.
        resourceId = 2131297129;
    }
}
