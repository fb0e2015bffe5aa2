// Stand-in for the GetSocial SDK's MentionListenerSource (SDK not served): a listener bundle that
// carries a MentionClickListener.
package im.getsocial.sdk.ui.communities.internal.listeners;

import im.getsocial.sdk.ui.MentionClickListener;

public interface MentionListenerSource {
    MentionClickListener getMentionClickListener();
}
