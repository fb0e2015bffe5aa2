/*
 * Collects a model type and options. Events.fromBuilder reads the package-private fields, and
 * every setter returns the builder so calls can be chained.
 */
package events;

public final class EventBuilder {
    ModelType modelType;
    OptionsInfo optionsInfo;

    public EventBuilder setModelType(ModelType modelType) {
        this.modelType = modelType;
        return this;
    }

    public EventBuilder setOptionsInfo(OptionsInfo optionsInfo) {
        this.optionsInfo = optionsInfo;
        return this;
    }
}
