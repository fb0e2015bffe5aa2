package app.dialog;

/** The three modes of ConfigOptions: stored code 0..2 stands for mode 1..3. */
final class ModeCodes {
    private static final int COUNT = 3;

    private ModeCodes() {
    }

    /** Returns the 1-based mode for a stored code; an unknown code gives the first mode. */
    static int fromCode(int code) {
        return code >= 0 && code < COUNT ? code + 1 : 1;
    }
}
