// Stand-in for the GetSocial SDK's AvatarListenerSource (SDK not served): a listener bundle that
// carries a AvatarClickListener.
package im.getsocial.sdk.ui.communities.internal.listeners;

import im.getsocial.sdk.ui.AvatarClickListener;

public interface AvatarListenerSource {
    AvatarClickListener getClickListener();
}
