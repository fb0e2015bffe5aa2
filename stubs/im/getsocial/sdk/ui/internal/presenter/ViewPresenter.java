// Stand-in for the GetSocial SDK's ViewPresenter (SDK not served): keeps the view controller of a
// paused activity until the activity resumes.
package im.getsocial.sdk.ui.internal.presenter;

import android.app.Activity;

import im.getsocial.sdk.ui.internal.view.InvitesViewController;

import java.util.Map;
import java.util.WeakHashMap;

public final class ViewPresenter {

    private static final Map<Activity, InvitesViewController> pending = new WeakHashMap<>();

    private ViewPresenter() {
    }

    public static synchronized InvitesViewController findController(Activity activity) {
        return pending.get(activity);
    }

    public static synchronized void clearPending(Activity activity) {
        pending.remove(activity);
    }

    public static synchronized void unbind(Activity activity, InvitesViewController controller) {
        pending.put(activity, controller);
    }
}
