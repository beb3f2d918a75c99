package uk.co.teldera.isubway.ui.map.overlay;

import android.graphics.Bitmap;
import android.util.LruCache;

import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;

/**
 * A simple class for loading tile images and storing them in a
 * @link LruCache container.
 */
public class BitmapTileCache {

    private static BitmapTileCache instance;

    private LruCache<String, Bitmap> cache;

    public static BitmapTileCache getInstance() {
        if (instance == null) {
            instance = new BitmapTileCache();
            instance.initCache();
        }
        return instance;
    }

    private void initCache() {

        // Use 1/8th of the max available VM memory. Stored in kilobytes
        // as LruCache takes an int in its constructor.
        final int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example, a 256 MB heap limit is 262144 KB, which gives a 32768 KB cache.
        final int maxKb = memoryClass / 8;

        Logger.d("TileCache", "Setting Tile Cache to "+maxKb+"kb");

        cache = new LruCache<String, Bitmap>(maxKb) {

            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return weighBitmap(key, bitmap);
            }

            protected int weighBitmap(final String key, final Bitmap bitmap) {
                // Integer division means a bitmap under 1 KB weighs 0 and does not count toward
                // the limit.
                return bitmap.getByteCount() / 1024; // 1K = 1024 Bytes
            }
        };
    }

    private void cacheBitmap(String key, Bitmap bitmap) {
        // An entry already in the cache is kept. A null bitmap is never cached, so a failed load
        // is retried on the next call.
        if (getCached(key) == null && key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    private Bitmap getCached(String key) {
        if (key == null) {
            return null;
        }
        return cache.get(key);

    }

    public Bitmap loadTile(String key) {

        Bitmap tiledBitmap = getCached(key);

        if (tiledBitmap == null) {

            // The key is passed to Utils.loadBitmap as it stands.
            tiledBitmap = Utils.loadBitmap(key);

            cacheBitmap(key, tiledBitmap);
        }

        return tiledBitmap;
    }
}
