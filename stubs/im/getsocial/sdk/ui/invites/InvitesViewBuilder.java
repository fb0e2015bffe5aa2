// Stand-in for the GetSocial SDK's InvitesViewBuilder (SDK not served): the invites screen.
package im.getsocial.sdk.ui.invites;

import im.getsocial.sdk.ui.ViewBuilder;
import im.getsocial.sdk.ui.internal.view.ScreenPresenter;
import im.getsocial.sdk.ui.internal.view.ViewFactory;

public class InvitesViewBuilder extends ViewBuilder {

    public static InvitesViewBuilder create() {
        return new InvitesViewBuilder();
    }

    @Override
    protected ViewFactory.Presenter createPresenter() {
        return new ScreenPresenter("invites", "invite channels");
    }
}
