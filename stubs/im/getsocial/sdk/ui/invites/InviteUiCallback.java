// Stand-in for the GetSocial SDK's invite callback (im.getsocial.sdk.ui.invites.InviteUiCallback),
// which is not served.
package im.getsocial.sdk.ui.invites;

import im.getsocial.sdk.GetSocialError;

public interface InviteUiCallback {

    void onComplete(String channelId);

    void onCancel(String channelId);

    void onError(String channelId, GetSocialError error);
}
