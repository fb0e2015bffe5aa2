// Stand-in for the GetSocial SDK's CustomErrorMessageProvider (SDK not served).
package im.getsocial.sdk.ui;

public interface CustomErrorMessageProvider {
    String onErrorMessage(int errorCode, String errorMessage);
}
