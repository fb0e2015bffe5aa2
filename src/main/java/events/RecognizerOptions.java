package events;

/** The text recognizer options a telemetry event reports. */
public final class RecognizerOptions {
}
