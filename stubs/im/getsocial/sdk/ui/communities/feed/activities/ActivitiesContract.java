// Stand-in for the GetSocial SDK's activities tab contract (SDK not served).
package im.getsocial.sdk.ui.communities.feed.activities;

import im.getsocial.sdk.GetSocialError;
import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.ui.communities.feed.ActivityFeedContract;
import im.getsocial.sdk.ui.communities.feed.ActivityFeedModel;

import java.util.List;

public final class ActivitiesContract {

    private ActivitiesContract() {
    }

    public interface View extends ActivityFeedContract.View {
        void setActivities(List<GetSocialActivity> activities);
    }

    /** Loads activities and answers with onActivitiesLoaded or onActivitiesFailedToLoad. */
    public abstract static class Model extends ActivityFeedModel {
    }

    public abstract static class Presenter extends ActivityFeedContract.Presenter {

        protected Presenter(View view, Model model) {
            super(view, model);
        }

        public abstract void onActivitiesLoaded(List<GetSocialActivity> activities);

        public abstract void onActivitiesFailedToLoad(GetSocialError error);
    }
}
