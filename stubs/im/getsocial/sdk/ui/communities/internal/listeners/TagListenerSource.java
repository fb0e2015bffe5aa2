// Stand-in for the GetSocial SDK's TagListenerSource (SDK not served): a listener bundle that
// carries a TagClickListener.
package im.getsocial.sdk.ui.communities.internal.listeners;

import im.getsocial.sdk.ui.TagClickListener;

public interface TagListenerSource {
    TagClickListener getTagClickListener();
}
