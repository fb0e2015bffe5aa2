// Stand-in for the GetSocial SDK's activity feed contract (SDK not served): the feed view, and the
// base presenter that passes clicks and errors on to it.
package im.getsocial.sdk.ui.communities.feed;

import im.getsocial.sdk.GetSocialError;
import im.getsocial.sdk.communities.CommunitiesEntityType;
import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.communities.Mention;
import im.getsocial.sdk.communities.ReportingReason;
import im.getsocial.sdk.communities.User;
import im.getsocial.sdk.ui.UiAction;
import im.getsocial.sdk.ui.UiActionListener;
import im.getsocial.sdk.ui.communities.feed.entity.FeedEntity;
import im.getsocial.sdk.ui.internal.config.UiConfiguration;
import im.getsocial.sdk.ui.internal.view.ViewFactory;

public final class ActivityFeedContract {

    private ActivityFeedContract() {
    }

    public interface View {
        void setUpList();

        void showList();

        void refreshList();

        void scrollToTop();

        void showInitialLoading();

        void showLoading();

        void hideLoading();

        void showEmptyState();

        void hideEmptyState();

        void showError(String title, String message, String image);

        void hideError();

        void showErrorMessage(String message);

        void showConfirmation(String message, ConfirmationListener listener);

        void showReportDialog(ReportListener listener);

        void bindFeedSource(FeedEntity entity, CommunitiesEntityType type, boolean category);

        void enablePosting();

        boolean isCommentsEnabled();

        void updateActivity(GetSocialActivity activity);

        void removeActivity(GetSocialActivity activity);

        void showComments(GetSocialActivity activity);

        void showActivityOptions(GetSocialActivity activity);

        void shareActivity(GetSocialActivity activity);

        void showReactions(GetSocialActivity activity);

        void showUser(User user);

        void showMention(Mention mention);

        void openLink(String link);

        interface ConfirmationListener {
            void onConfirmed();
        }

        interface ReportListener {
            void onReasonSelected(ReportingReason reason);
        }

        abstract class ActivityListener {
            public abstract void onLikeClicked(GetSocialActivity activity);

            public abstract void onCommentsClicked(GetSocialActivity activity);

            public abstract void onActivityClicked(GetSocialActivity activity);

            public abstract void onOptionsClicked(GetSocialActivity activity);

            public abstract void onActivityShare(GetSocialActivity activity);

            public abstract void onActivityDelete(GetSocialActivity activity);

            public abstract void onReactionsClicked(GetSocialActivity activity);

            public abstract void onUserClicked(User user);

            public abstract void onMentionClicked(Mention mention);

            public abstract void onLinkClicked(String link);
        }
    }

    public abstract static class Presenter implements ViewFactory.Presenter {

        private final View view;
        private final ActivityFeedModel model;
        protected final UiConfiguration.Localization localization = UiConfiguration.getInstance().localization();
        /** Lets every action proceed unless a listener is set. */
        protected UiActionListener uiActionListener = (action, pending) -> pending.proceed();

        protected Presenter(View view, ActivityFeedModel model) {
            this.view = view;
            this.model = model;
        }

        protected View view() {
            return view;
        }

        protected ActivityFeedModel model() {
            return model;
        }

        public void setUiActionListener(UiActionListener listener) {
            uiActionListener = listener;
        }

        public abstract void onResume();

        public abstract void onPause();

        public abstract void onLoadMore();

        public abstract void refresh();

        public abstract void onTabReselected();

        public abstract String getTitle();

        public abstract void setFeedSource(FeedEntity entity, CommunitiesEntityType type, boolean category);

        protected abstract void confirmRemoveActivity(GetSocialActivity activity);

        protected abstract void reportActivity(GetSocialActivity activity);

        protected abstract void onPostActivity(UiAction.Pending pending);

        protected abstract void onViewAttached();

        protected abstract void onViewDetached();

        protected abstract View.ActivityListener createActivityListener();

        protected void showErrorMessage(GetSocialError error) {
            view.showErrorMessage(error.getMessage());
        }

        protected void enablePosting() {
            view.enablePosting();
        }

        public void openComments(GetSocialActivity activity) {
            view.showComments(activity);
        }

        protected void onUserClicked(User user) {
            view.showUser(user);
        }

        protected void onMentionClicked(Mention mention) {
            view.showMention(mention);
        }

        protected void onLinkClicked(String link) {
            view.openLink(link);
        }

        protected void showActivityOptions(GetSocialActivity activity) {
            view.showActivityOptions(activity);
        }

        protected void shareActivity(GetSocialActivity activity) {
            view.shareActivity(activity);
        }

        protected void showReactions(GetSocialActivity activity) {
            view.showReactions(activity);
        }
    }
}
