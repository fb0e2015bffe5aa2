/*
 * A chained builder that holds recognizer options until build wraps them in an OptionsInfo. If
 * setOptions was never called, the options are null.
 */
package events;

public final class OptionsInfoBuilder {
    private RecognizerOptions options;

    public OptionsInfoBuilder setOptions(RecognizerOptions options) {
        this.options = options;
        return this;
    }

    public OptionsInfo build() {
        return new OptionsInfo(options);
    }
}
