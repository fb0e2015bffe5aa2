package events;

/** THICK: the model bundled with the app; THIN: the model Play services downloads. */
public enum ModelType {
    TYPE_THICK,
    TYPE_THIN
}
