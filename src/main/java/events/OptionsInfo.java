package events;

/** The recognizer options an event reports. */
public final class OptionsInfo {
    private final RecognizerOptions options;

    OptionsInfo(RecognizerOptions options) {
        this.options = options;
    }

    public RecognizerOptions getOptions() {
        return options;
    }
}
