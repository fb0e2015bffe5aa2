// Stand-in for the GetSocial SDK's AvatarClickListener (SDK not served).
package im.getsocial.sdk.ui;

import im.getsocial.sdk.communities.User;

public interface AvatarClickListener {
    void onAvatarClicked(User user);
}
