// Stand-in for the GetSocial SDK's invites view (im.getsocial.sdk.ui.invites.InvitesViewBuilder),
// which is not served. Shown from an SDK action it is handed to the SDK's UI controller like every
// view; shown with an invite callback (the app's invite button) it opens the system share sheet with
// an invite to the app's store page (through InvitesActivity) and reports the outcome to the callback.
package im.getsocial.sdk.ui.invites;

import android.app.Application;
import android.content.Intent;

import im.getsocial.sdk.GetSocialError;
import im.getsocial.sdk.ui.ViewBuilder;
import im.getsocial.sdk.ui.internal.view.ScreenPresenter;
import im.getsocial.sdk.ui.internal.view.ViewFactory;

public class InvitesViewBuilder extends ViewBuilder {

    /** The callback of the invite being shown; InvitesActivity reports to it once. */
    static InviteUiCallback pending;

    private InviteUiCallback callback;

    public static InvitesViewBuilder create() {
        return new InvitesViewBuilder();
    }

    @Override
    protected ViewFactory.Presenter createPresenter() {
        return new ScreenPresenter("invites", "invite channels");
    }

    public InvitesViewBuilder setInviteCallback(InviteUiCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public boolean show() {
        if (callback == null) {
            return super.show();
        }
        pending = callback;
        try {
            // The SDK works on the running application, as it does after its own initialisation.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            app.startActivity(new Intent(app, InvitesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            report(null, new GetSocialError("Invites view could not be shown: " + e));
            return false;
        }
    }

    /** Hands the outcome to the pending callback: a channel on success, an error, or a cancel. */
    static void report(String channelId, GetSocialError error) {
        InviteUiCallback cb = pending;
        pending = null;
        if (cb == null) {
            return;
        }
        if (error != null) {
            cb.onError(channelId, error);
        } else if (channelId != null) {
            cb.onComplete(channelId);
        } else {
            cb.onCancel(null);
        }
    }
}
