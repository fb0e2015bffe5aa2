// Stand-in for the GetSocial SDK's single activity view (SDK not served; its layouts are not
// either): keeps the activity it shows.
package im.getsocial.sdk.ui.communities.feed.builder;

import im.getsocial.sdk.communities.GetSocialActivity;

class ActivityView {

    private GetSocialActivity shown;

    void showActivity(GetSocialActivity activity) {
        shown = activity;
    }

    GetSocialActivity shown() {
        return shown;
    }
}
