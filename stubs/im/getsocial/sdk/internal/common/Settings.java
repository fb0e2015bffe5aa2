// Stand-in for the GetSocial SDK's Settings (SDK not served): the SDK's values by key.
package im.getsocial.sdk.internal.common;

import java.util.EnumMap;
import java.util.Map;

public class Settings {

    private final Map<SettingKey, String> values = new EnumMap<>(SettingKey.class);

    public synchronized String getString(SettingKey key) {
        return values.get(key);
    }

    public synchronized void putString(SettingKey key, String value) {
        values.put(key, value);
    }
}
