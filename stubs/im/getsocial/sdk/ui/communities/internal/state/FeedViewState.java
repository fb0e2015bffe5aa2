// Stand-in for the GetSocial SDK's feed view state (SDK not served): the activities a feed has
// loaded, looked up by id.
package im.getsocial.sdk.ui.communities.internal.state;

import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.ui.communities.feed.cache.ActivityMapper;

import java.util.HashMap;
import java.util.Map;

public final class FeedViewState implements ActivityMapper<String, GetSocialActivity> {

    private final Map<String, GetSocialActivity> loaded = new HashMap<>();

    public void put(GetSocialActivity activity) {
        loaded.put(activity.getId(), activity);
    }

    @Override
    public GetSocialActivity map(String id) {
        return loaded.get(id);
    }
}
