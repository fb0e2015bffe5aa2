/*
 * Produces an event that records which of two model types is in use and which recognizer options
 * apply. Both are fixed when the object is built, so each call to createEvent describes the same
 * setup.
 */
package app.vision;

import events.Event;
import events.EventBuilder;
import events.EventSupplier;
import events.Events;
import events.ModelType;
import events.OptionsInfoBuilder;
import events.RecognizerOptions;

public final class ThickThinProvider implements EventSupplier {
    public final boolean thick;
    public final RecognizerOptions options;

    // Builds an event describing the model type and the recognizer options
    @Override
    public final Event createEvent() {
        EventBuilder eventBuilder = new EventBuilder();
        // A true thick flag selects TYPE_THICK and false selects TYPE_THIN. The options are first
        // wrapped in a built options-info object, and that object is attached to the event.
        eventBuilder.setModelType(thick ? ModelType.TYPE_THICK : ModelType.TYPE_THIN);
        OptionsInfoBuilder optionsInfoBuilder = new OptionsInfoBuilder();
        optionsInfoBuilder.setOptions(options);
        eventBuilder.setOptionsInfo(optionsInfoBuilder.build());
        return Events.fromBuilder(eventBuilder);
    }

    public ThickThinProvider(boolean thick, RecognizerOptions options) {
        this.thick = thick;
        this.options = options;
    }
}
