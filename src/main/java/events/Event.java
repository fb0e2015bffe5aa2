package events;

/** A telemetry event: which model ran (thick or thin) and with which options. */
public final class Event {
    private final ModelType modelType;
    private final OptionsInfo optionsInfo;

    Event(ModelType modelType, OptionsInfo optionsInfo) {
        this.modelType = modelType;
        this.optionsInfo = optionsInfo;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public OptionsInfo getOptionsInfo() {
        return optionsInfo;
    }
}
