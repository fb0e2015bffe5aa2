// Stand-in for the GetSocial SDK's SettingKey (SDK not served).
package im.getsocial.sdk.internal.common;

public enum SettingKey {
    UI_CONFIG_ID
}
