// Stand-in for the GetSocial SDK's (obfuscated) action permission state (SDK not served).
package im.getsocial.sdk.ui.communities.a.f;

public enum cjrhisSQCL {
    ALLOW_ALL
}
