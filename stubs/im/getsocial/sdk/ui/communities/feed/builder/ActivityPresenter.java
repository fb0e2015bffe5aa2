// Stand-in for the GetSocial SDK's single activity presenter (SDK not served): shows the model's
// activity on start.
package im.getsocial.sdk.ui.communities.feed.builder;

import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.ui.internal.view.ViewFactory;

class ActivityPresenter implements ViewFactory.Presenter {

    final ActivityView view;
    final ActivityModel model;
    final GetSocialActivity activity;

    ActivityPresenter(ActivityView view, ActivityModel model, GetSocialActivity activity) {
        this.view = view;
        this.model = model;
        this.activity = activity;
    }

    @Override
    public void start() {
        view.showActivity(model.activity());
    }

    @Override
    public String getScreenName() {
        return "activity";
    }
}
