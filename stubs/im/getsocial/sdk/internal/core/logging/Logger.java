// Stand-in for the GetSocial SDK's logger (SDK not served): writes to android.util.Log.
package im.getsocial.sdk.internal.core.logging;

import android.util.Log;

public final class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(Throwable error) {
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }
}
