// Stand-in for the GetSocial SDK's OpenCommentsAction (SDK not served): opens an activity's
// comments once the UI action listener lets it proceed.
package im.getsocial.sdk.ui.communities.feed.activities;

import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.ui.UiAction;

final class OpenCommentsAction implements UiAction.Pending {

    private final ActivitiesPresenter presenter;
    private final GetSocialActivity activity;

    OpenCommentsAction(ActivitiesPresenter presenter, GetSocialActivity activity) {
        this.presenter = presenter;
        this.activity = activity;
    }

    @Override
    public void proceed() {
        presenter.openComments(activity);
    }
}
