/*
 * Checks that ImageCache, with a budget of one eighth of the heap, evicts the least recently used
 * bitmap by size.
 */
package im.getsocial.sdk.internal.media.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void evictsTheLeastRecentlyUsedBitmapWhenTheBudgetIsFull() {
        ImageCache cache = new ImageCache();
        // Each bitmap takes 40% of the budget of one eighth of the heap, so a third one does not fit.
        long bytes = Runtime.getRuntime().maxMemory() / 8 * 2 / 5;
        // ARGB_8888 uses 4 bytes per pixel. With a 512 MiB heap, for example, the budget share is
        // 26843545 bytes, which is 6710886 pixels, giving a side of 2590.
        int side = (int) Math.sqrt(bytes / 4.0);
        Bitmap a = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);

        cache.put("a", a);
        cache.put("b", b);
        // Touches "a", so that "b" is the least recently used entry when "c" arrives. The final
        // assertions show that "b" is evicted.
        assertTrue(cache.contains("a"));
        cache.put("c", Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888));

        assertSame(a, cache.get("a"));
        assertFalse(cache.contains("b"));
        assertTrue(cache.contains("c"));
    }
}
