// Stand-in for the GetSocial SDK's UI configuration holder (SDK not served). The SDK downloads UI
// configurations by id; the stand-in has only its built-in one (UiConfiguration), which serves
// every id.
package im.getsocial.sdk.ui.internal.config;

import android.app.Activity;

public class UiConfigHolder {

    private String configId;
    private Activity activity;

    public boolean isLoaded() {
        return configId != null;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public boolean openDefault(Activity activity) {
        return openDefault(activity, "default");
    }

    public boolean openDefault(Activity activity, String id) {
        attach(activity);
        configId = id;
        return true;
    }
}
