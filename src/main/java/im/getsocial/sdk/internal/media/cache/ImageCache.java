/*
 * Keeps bitmaps in memory by string key in an LRU cache capped at one eighth of the app's maximum
 * heap, evicting the least recently used entries when over the cap.
 */
package im.getsocial.sdk.internal.media.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache implements BitmapCache {

    private LruCache<String, Bitmap> cache;

    public ImageCache() {
        // The cap and each entry's size are both in KiB: a 256 MiB heap gives 262144 KiB and a cap
        // of 32768. Integer division counts a bitmap under 1 KiB as 0.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024.0F);
        final int cacheSize = maxMemory / 8;

        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    @Override
    public final void clear() {
        cache.evictAll();
    }

    @Override
    public final boolean contains(String key) {
        // Uses get, so checking for a key also marks that entry as recently used.
        return (cache.get(key) != null);
    }

    @Override
    public final void put(String key, Bitmap data) {
        cache.put(key, data);
    }

    @Override
    public final Bitmap get(String key) {
        return cache.get(key);
    }
}
