// Stand-in for the GetSocial SDK's single activity model (SDK not served): the activity as the
// cache knows it now, else as it was handed in.
package im.getsocial.sdk.ui.communities.feed.builder;

import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.ui.communities.feed.cache.ActivityMapper;

class ActivityModel {

    private final GetSocialActivity activity;
    private final ActivityMapper<String, GetSocialActivity> cache;

    ActivityModel(GetSocialActivity activity, ActivityMapper<String, GetSocialActivity> cache) {
        this.activity = activity;
        this.cache = cache;
    }

    GetSocialActivity activity() {
        GetSocialActivity cached = cache.map(activity.getId());
        return cached != null ? cached : activity;
    }
}
