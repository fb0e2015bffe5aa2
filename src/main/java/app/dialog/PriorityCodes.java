package app.dialog;

/** The six priorities of ConfigOptions: stored code 0..5 stands for priority 1..6. */
final class PriorityCodes {
    private static final int COUNT = 6;

    private PriorityCodes() {
    }

    /** Returns the 1-based priority for a stored code; an unknown code gives the first priority. */
    static int fromCode(int code) {
        return code >= 0 && code < COUNT ? code + 1 : 1;
    }
}
