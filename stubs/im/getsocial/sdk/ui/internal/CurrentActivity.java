// Stand-in for the GetSocial SDK's CurrentActivity (SDK not served): the Android activity views
// are shown in.
package im.getsocial.sdk.ui.internal;

import android.app.Activity;

public class CurrentActivity {

    private Activity activity;

    public Activity get() {
        return activity;
    }

    public void set(Activity activity) {
        this.activity = activity;
    }
}
