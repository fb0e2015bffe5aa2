// Stand-in for the GetSocial SDK's ActivityDetailsViewBuilder (SDK not served): one activity by
// id, optionally scrolled to a comment.
package im.getsocial.sdk.ui.communities;

import im.getsocial.sdk.ui.ViewBuilder;
import im.getsocial.sdk.ui.internal.view.ScreenPresenter;
import im.getsocial.sdk.ui.internal.view.ViewFactory;

public final class ActivityDetailsViewBuilder extends ViewBuilder {

    private final String activityId;
    private String commentId;

    private ActivityDetailsViewBuilder(String activityId) {
        this.activityId = activityId;
    }

    public static ActivityDetailsViewBuilder create(String activityId) {
        return new ActivityDetailsViewBuilder(activityId);
    }

    public ActivityDetailsViewBuilder setCommentId(String commentId) {
        this.commentId = commentId;
        return this;
    }

    @Override
    protected ViewFactory.Presenter createPresenter() {
        return new ScreenPresenter("activity_details", activityId + (commentId == null ? "" : " comment " + commentId));
    }
}
