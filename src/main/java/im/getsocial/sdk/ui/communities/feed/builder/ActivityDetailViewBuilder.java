/*
 * Builds the activity detail screen. The wiring matches the plain activity builder: a new
 * ActivityModel over the given activity and cache, plus a new ActivityView. The difference is that
 * createPresenter returns an ActivityDetailPresenter.
 */
package im.getsocial.sdk.ui.communities.feed.builder;

import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.ui.communities.AbstractActivitiesViewBuilder;
import im.getsocial.sdk.ui.internal.view.ViewFactory;

public class ActivityDetailViewBuilder extends AbstractActivitiesViewBuilder {
    private final GetSocialActivity activity;
    private final im.getsocial.sdk.ui.communities.feed.cache.ActivityMapper<String, GetSocialActivity> activityCache;

    /**
     * The constructor is private, so instances come only from create.
     */
    private ActivityDetailViewBuilder(GetSocialActivity getSocialActivity, im.getsocial.sdk.ui.communities.feed.cache.ActivityMapper<String, GetSocialActivity> ActivityMapper) {
        this.activity = getSocialActivity;
        this.activityCache = ActivityMapper;
    }

    @Override
    protected final ViewFactory.Presenter createPresenter() {
        ActivityModel model = new ActivityModel(this.activity, this.activityCache);
        ActivityView view = new ActivityView();
        // The detail presenter gets the same activity that the model holds.
        return new ActivityDetailPresenter(view, model, this.activity);
    }

    public static ActivityDetailViewBuilder create(GetSocialActivity getSocialActivity, im.getsocial.sdk.ui.communities.feed.cache.ActivityMapper<String, GetSocialActivity> ActivityMapper) {
        return new ActivityDetailViewBuilder(getSocialActivity, ActivityMapper);
    }
}
