// Stand-in for the GetSocial SDK's feed configuration (SDK not served): which view shows an
// activity, and that view's options.
package im.getsocial.sdk.ui.communities.internal.config;

import java.util.Map;

public final class FeedConfig {

    public enum Type { ACTIVITY, DETAIL }

    private final Type type;
    private final Map<String, String> options;

    public FeedConfig(Type type, Map<String, String> options) {
        this.type = type;
        this.options = options;
    }

    public Type getType() {
        return type;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
