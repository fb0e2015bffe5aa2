// Stand-in for the GetSocial SDK's TagClickListener (SDK not served).
package im.getsocial.sdk.ui;

public interface TagClickListener {
    void onTagClicked(String tag);
}
