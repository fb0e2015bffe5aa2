// Stand-in for the GetSocial SDK's action permission state (SDK not served).
package im.getsocial.sdk.ui.communities;

public enum ActionPermissionState {
    ALLOW_ALL
}
