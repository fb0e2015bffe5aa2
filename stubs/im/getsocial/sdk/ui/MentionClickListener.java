// Stand-in for the GetSocial SDK's MentionClickListener (SDK not served).
package im.getsocial.sdk.ui;

public interface MentionClickListener {
    void onMentionClicked(String mention);
}
