// Stand-in for the GetSocial SDK's logger factory (SDK not served): one logger per class, tagged
// with its simple name.
package im.getsocial.sdk.internal.core.logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getSimpleName());
    }
}
