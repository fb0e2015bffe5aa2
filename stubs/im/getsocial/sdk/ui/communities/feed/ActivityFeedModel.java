// Stand-in for the GetSocial SDK's activity feed model (SDK not served): the loaded activities by
// id. Loading and reporting go to the backend a subclass talks to.
package im.getsocial.sdk.ui.communities.feed;

import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.communities.ReportingReason;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ActivityFeedModel {

    private final Map<String, GetSocialActivity> activities = new LinkedHashMap<>();

    public Map<String, GetSocialActivity> activities() {
        return activities;
    }

    public abstract void loadActivities();

    public abstract void loadNextPage();

    public abstract void reportActivity(GetSocialActivity activity, ReportingReason reason);

    public void reset() {
        activities.clear();
    }

    public void removeActivity(GetSocialActivity activity) {
        activities.remove(activity.getId());
    }

    /** Adds the current user's like to the loaded activity with this id. */
    public void likeActivity(GetSocialActivity activity) {
        GetSocialActivity loaded = activities.get(activity.getId());
        if (loaded != null) {
            loaded.getMyReactions().add("like");
        }
    }
}
