// Stand-in for the GetSocial SDK's StringUtils (SDK not served).
package im.getsocial.sdk.internal.common.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
