// Stand-in for the GetSocial SDK's activity detail presenter (SDK not served).
package im.getsocial.sdk.ui.communities.feed.builder;

import im.getsocial.sdk.communities.GetSocialActivity;

class ActivityDetailPresenter extends ActivityPresenter {

    ActivityDetailPresenter(ActivityView view, ActivityModel model, GetSocialActivity activity) {
        super(view, model, activity);
    }

    @Override
    public String getScreenName() {
        return "activity_details";
    }
}
