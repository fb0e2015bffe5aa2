// Stand-in for the GetSocial SDK's AbstractActivitiesViewBuilder (SDK not served): the listeners
// of the activity views.
package im.getsocial.sdk.ui.communities;

import im.getsocial.sdk.ui.ActionListener;
import im.getsocial.sdk.ui.AvatarClickListener;
import im.getsocial.sdk.ui.MentionClickListener;
import im.getsocial.sdk.ui.TagClickListener;
import im.getsocial.sdk.ui.ViewBuilder;

public abstract class AbstractActivitiesViewBuilder<T extends AbstractActivitiesViewBuilder<T>> extends ViewBuilder {

    protected AvatarClickListener avatarClickListener;
    protected ActionListener actionListener;
    protected MentionClickListener mentionClickListener;
    protected TagClickListener tagClickListener;

    public void setAvatarClickListener(AvatarClickListener listener) {
        avatarClickListener = listener;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setMentionClickListener(MentionClickListener listener) {
        mentionClickListener = listener;
    }

    public void setTagClickListener(TagClickListener listener) {
        tagClickListener = listener;
    }
}
