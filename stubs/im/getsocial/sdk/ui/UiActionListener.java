// Stand-in for the GetSocial SDK's UiActionListener (SDK not served).
package im.getsocial.sdk.ui;

public interface UiActionListener {
    void onUiAction(UiAction action, UiAction.Pending pending);
}
