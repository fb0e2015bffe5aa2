// Stand-in for the GetSocial SDK's Action (SDK not served): a deep-link-like action type and its
// data.
package im.getsocial.sdk.actions;

import java.util.Map;

public final class Action {

    private final String type;
    private final Map<String, String> data;

    public Action(String type, Map<String, String> data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getData() {
        return data;
    }
}
