// Stand-in for the GetSocial SDK's ViewStateListener (SDK not served).
package im.getsocial.sdk.ui;

public interface ViewStateListener {
    void onOpen();

    void onClose();
}
