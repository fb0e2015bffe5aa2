/*
 * Builds the single-activity screen. create stores the activity and the cache, and createPresenter
 * later wires a new ActivityModel sharing that cache and a new ActivityView into an
 * ActivityPresenter.
 */
package im.getsocial.sdk.ui.communities.feed.builder;

import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.ui.communities.AbstractActivitiesViewBuilder;
import im.getsocial.sdk.ui.internal.view.ViewFactory;

public class ActivitiesViewBuilder extends AbstractActivitiesViewBuilder<ActivitiesViewBuilder> {
    private final GetSocialActivity activity;
    /**
     * The cache is keyed by String and handed to every model this builder creates.
     */
    private final im.getsocial.sdk.ui.communities.feed.cache.ActivityMapper<String, GetSocialActivity> activityCache;

    /**
     * The constructor is private, so instances come only from create.
     */
    private ActivitiesViewBuilder(GetSocialActivity getSocialActivity, im.getsocial.sdk.ui.communities.feed.cache.ActivityMapper<String, GetSocialActivity> ActivityMapper) {
        this.activity = getSocialActivity;
        this.activityCache = ActivityMapper;
    }

    @Override
    protected final ViewFactory.Presenter createPresenter() {
        ActivityModel model = new ActivityModel(this.activity, this.activityCache);
        ActivityView view = new ActivityView();
        // The activity is passed to both the model and the presenter.
        return new ActivityPresenter(view, model, this.activity);
    }

    public static ActivitiesViewBuilder create(GetSocialActivity getSocialActivity, im.getsocial.sdk.ui.communities.feed.cache.ActivityMapper<String, GetSocialActivity> ActivityMapper) {
        return new ActivitiesViewBuilder(getSocialActivity, ActivityMapper);
    }
}
