// Stand-in for the GetSocial SDK's image cache interface (SDK not served).
package im.getsocial.sdk.internal.media.cache;

import android.graphics.Bitmap;

public interface BitmapCache {

    void clear();

    boolean contains(String key);

    void put(String key, Bitmap data);

    Bitmap get(String key);
}
