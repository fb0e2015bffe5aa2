// Stand-in for the GetSocial SDK's FeedEntity (SDK not served): the topic, group or user a feed
// belongs to, with the actions the current user may take there.
package im.getsocial.sdk.ui.communities.feed.entity;

import im.getsocial.sdk.communities.CommunitiesAction;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public final class FeedEntity {

    private final Set<CommunitiesAction> allowed = EnumSet.noneOf(CommunitiesAction.class);

    public FeedEntity(CommunitiesAction... allowed) {
        this.allowed.addAll(Arrays.asList(allowed));
    }

    public boolean hasPermission(CommunitiesAction action) {
        return allowed.contains(action);
    }
}
