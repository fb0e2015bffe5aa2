/*
 * A static, non-instantiable factory that copies an EventBuilder's fields into a new Event.
 */
package events;

public final class Events {
    private Events() {
    }

    public static Event fromBuilder(EventBuilder builder) {
        return new Event(builder.modelType, builder.optionsInfo);
    }
}
