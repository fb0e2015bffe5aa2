// Stand-in for the GetSocial SDK's feed view factory (SDK not served): the builder for the view
// type the feed is configured with. The stand-in views take no options.
package im.getsocial.sdk.ui.communities.internal.feed;

import im.getsocial.sdk.communities.CommunitiesEntityType;
import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.ui.communities.AbstractActivitiesViewBuilder;
import im.getsocial.sdk.ui.communities.feed.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.ui.communities.feed.builder.ActivityDetailViewBuilder;
import im.getsocial.sdk.ui.communities.internal.config.FeedConfig;
import im.getsocial.sdk.ui.communities.internal.state.FeedViewState;

import java.util.Map;

public final class FeedViewFactory {

    private FeedViewFactory() {
    }

    public static AbstractActivitiesViewBuilder<?> create(FeedConfig.Type type, GetSocialActivity activity, Map<String, String> options,
                                                          FeedViewState state, CommunitiesEntityType owner, boolean isGroup) {
        if (type == FeedConfig.Type.DETAIL) {
            return ActivityDetailViewBuilder.create(activity, state);
        }
        return ActivitiesViewBuilder.create(activity, state);
    }
}
