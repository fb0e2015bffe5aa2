// Stand-in for the GetSocial SDK's ActivityFeedViewBuilder (SDK not served): the feed of a query.
package im.getsocial.sdk.ui.communities;

import im.getsocial.sdk.communities.ActivitiesQuery;
import im.getsocial.sdk.ui.ViewBuilder;
import im.getsocial.sdk.ui.internal.view.ScreenPresenter;
import im.getsocial.sdk.ui.internal.view.ViewFactory;

public final class ActivityFeedViewBuilder extends ViewBuilder {

    private final ActivitiesQuery query;

    private ActivityFeedViewBuilder(ActivitiesQuery query) {
        this.query = query;
    }

    public static ActivityFeedViewBuilder create(ActivitiesQuery query) {
        return new ActivityFeedViewBuilder(query);
    }

    @Override
    protected ViewFactory.Presenter createPresenter() {
        return new ScreenPresenter("activities", query.toString());
    }
}
