/*
 * A single method that produces a telemetry Event when asked.
 */
package events;

public interface EventSupplier {
    Event createEvent();
}
