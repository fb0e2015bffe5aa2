/*
 * Runs an activity list screen: start prepares the list and shows the first loading state, refresh
 * and onLoadMore ask the model for data, and the model reports back through onActivitiesLoaded or
 * onActivitiesFailedToLoad, which switch the view between list, empty and error states.
 * setFeedSource must be called to store the feed entity, its type and the category flag, and to
 * bind them to the view. Row taps arrive through ActivityActionHandler. Likes and comment opening
 * go through uiActionListener as pending actions, while the other taps go straight to the
 * inherited helpers.
 */
package im.getsocial.sdk.ui.communities.feed.activities;

import im.getsocial.sdk.GetSocialError;
import im.getsocial.sdk.communities.CommunitiesAction;
import im.getsocial.sdk.communities.CommunitiesEntityType;
import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.communities.Mention;
import im.getsocial.sdk.communities.ReportingReason;
import im.getsocial.sdk.communities.User;
import im.getsocial.sdk.ui.UiAction;
import im.getsocial.sdk.ui.communities.feed.ActivityFeedContract;
import im.getsocial.sdk.ui.communities.feed.ActivityFeedModel;
import im.getsocial.sdk.ui.communities.feed.entity.FeedEntity;
import im.getsocial.sdk.ui.internal.config.UiConfiguration;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ActivitiesPresenter extends ActivitiesContract.Presenter {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * The feed source fields are set only by setFeedSource and stay null or false until it runs.
     */
    FeedEntity feedEntity;
    boolean categoryFlag;
    CommunitiesEntityType entityType;

    public ActivitiesPresenter(ActivitiesContract.View view, ActivitiesContract.Model model) {
        super(view, model);
    }

    @Override
    public final void start() {
        // The list is set up before the error is hidden and the loading indicator is shown, so the
        // first data has a list to fill.
        view().setUpList();
        view().hideError();
        view().showInitialLoading();
    }

    @Override
    public final void onActivitiesFailedToLoad(GetSocialError getSocialError) {
        // The error message is always shown, but the full-screen error placeholder appears only
        // when the model holds no activities. A failed next-page load after a good first page
        // therefore keeps the loaded rows visible.
        showErrorMessage(getSocialError);

        if (this.model().activities().values().isEmpty()) {
            view().showError(localization.strings().errorTitle, localization.strings().errorMessage, UiConfiguration.getInstance().theme().placeholders().error().image());
        }
    }

    @Override
    protected final void confirmRemoveActivity(GetSocialActivity getSocialActivity) {
        view().showConfirmation(localization.strings().removeActivityConfirmation, new ActivityFeedContract.View.ConfirmationListener() {
            @Override
            public final void onConfirmed() {
                // The model removes the activity only after the user confirms, and the list is
                // then refreshed so the row is gone.
                model().removeActivity(getSocialActivity);
                view().refreshList();
            }
        });
    }

    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

    @Override
    protected final void onViewDetached() { }

    @Override
    protected final void onViewAttached() { }

    @Override
    protected final void reportActivity(GetSocialActivity getSocialActivity) {
        this.view().showReportDialog(new ActivityFeedContract.View.ReportListener() {
            @Override
            public final void onReasonSelected(ReportingReason reportingReason) {
                // The report is sent only after a reason is chosen in the dialog, with the loading
                // indicator shown first.
                view().showLoading();
                model().reportActivity(getSocialActivity, reportingReason);
            }
        });
    }

    @Override
    public final void onLoadMore() {
        model().loadNextPage();
    }

    @Override
    public final void refresh() {
        this.view().showLoading();
        // The model is reset before the load is requested, so loading starts from a fresh model
        // state instead of adding to the old one.
        this.model().reset();
        this.model().loadActivities();
    }

    @Override
    public final void onActivitiesLoaded(List<GetSocialActivity> list) {
        view().hideLoading();
        ((ActivitiesContract.View)view()).setActivities(list);

        // If the list is empty, the empty placeholder is shown. With one or more activities, the
        // placeholder is hidden and the list is shown.
        if (list.isEmpty()) {
            view().showEmptyState();
        } else {
            view().hideEmptyState();
            view().showList();
        }
    }

    @Override
    public final String getTitle() {
        return localization.strings().activitiesTitle;
    }

    @Override
    protected final void onPostActivity(UiAction.Pending pending) {
        this.uiActionListener.onUiAction(UiAction.POST_ACTIVITY, pending);
    }

    @Override
    public final void setFeedSource(FeedEntity feedEntity, CommunitiesEntityType communitiesEntityType, boolean category) {
        // Posting is only ever turned on here. If this is called again with an entity lacking
        // POST, posting stays on from an earlier call.
        if (feedEntity.hasPermission(CommunitiesAction.POST)) {
            enablePosting();
        }

        this.categoryFlag = category;
        this.entityType = communitiesEntityType;
        this.feedEntity = feedEntity;

        // The view is bound after the fields are stored, so later presenter calls see the same
        // source the view shows.
        this.view().bindFeedSource(feedEntity, communitiesEntityType, category);
    }

    @Override
    protected final ActivityFeedContract.View.ActivityListener createActivityListener() {
        // Each call returns a new handler bound to this presenter.
        return new ActivityActionHandler();
    }

    @Override
    public final String getScreenName() {
        return "activities";
    }

    @Override
    public final void onTabReselected() {
        view().scrollToTop();
    }

    /**
     * Maps list row callbacks onto presenter behaviour, reading model(), view() and
     * uiActionListener from the enclosing presenter.
     */
    private final class ActivityActionHandler extends ActivityFeedContract.View.ActivityListener {
        private ActivityActionHandler() {
        }

        @Override
        public final void onLikeClicked(GetSocialActivity getSocialActivity) {
            // The like is wrapped as a pending action, so performLike runs only when the listener
            // invokes it.
            uiActionListener.onUiAction(UiAction.LIKE_ACTIVITY, () -> {
                performLike(getSocialActivity);
            });
        }

        private void performLike(GetSocialActivity getSocialActivity) {
            ActivityFeedModel model = model();
            // The current like state is read here but the result is not used.
            getSocialActivity.getMyReactions().contains("like");
            model.likeActivity(getSocialActivity);
            // The row is updated with the model's entry looked up by id, not with the passed
            // object, so it reflects what likeActivity stored.
            view().updateActivity(model().activities().get(getSocialActivity.getId()));
        }

        @Override
        public final void onCommentsClicked(GetSocialActivity getSocialActivity) {
            // Comments open only when the view reports them enabled. Otherwise the tap does
            // nothing.
            if (view().isCommentsEnabled()) {
                uiActionListener.onUiAction(UiAction.OPEN_COMMENTS, new OpenCommentsAction(ActivitiesPresenter.this, getSocialActivity));
            }
        }

        @Override
        public final void onUserClicked(User user) {
            ActivitiesPresenter.this.onUserClicked(user);
        }

        @Override
        public final void onMentionClicked(Mention mention) {
            ActivitiesPresenter.this.onMentionClicked(mention);
        }

        @Override
        public final void onLinkClicked(String str) {
            ActivitiesPresenter.this.onLinkClicked(str);
        }

        @Override
        public final void onActivityClicked(GetSocialActivity getSocialActivity) {
            // A tap on the activity body follows the same rule as the comments button.
            if (view().isCommentsEnabled()) {
                uiActionListener.onUiAction(UiAction.OPEN_COMMENTS, new OpenCommentsAction(ActivitiesPresenter.this, getSocialActivity));
            }
        }

        @Override
        public final void onOptionsClicked(GetSocialActivity getSocialActivity) {
            ActivitiesPresenter.this.showActivityOptions(getSocialActivity);
        }

        @Override
        public final void onActivityShare(GetSocialActivity getSocialActivity) {
            ActivitiesPresenter.this.shareActivity(getSocialActivity);
        }

        @Override
        public final void onActivityDelete(GetSocialActivity getSocialActivity) {
            // Only the view drops the row here; the model is not touched by this callback.
            view().removeActivity(getSocialActivity);
        }

        @Override
        public final void onReactionsClicked(GetSocialActivity getSocialActivity) {
            ActivitiesPresenter.this.showReactions(getSocialActivity);
        }
    }
}
