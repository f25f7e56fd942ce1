package bos.consoar.imagestitch.support;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide cache of decoded bitmaps by file path, bounded to a quarter of the heap. Evicted
 * bitmaps are not recycled, since a caller may still draw them.
 */
public class BitmapCache {
    private static BitmapCache instance;

    private final LruCache<String, Bitmap> cache;

    private BitmapCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 4);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * Null when the path is not cached.
     */
    public Bitmap getBitmap(String path) {
        return cache.get(path);
    }

    public void putBitmap(String path, Bitmap bitmap) {
        cache.put(path, bitmap);
    }
}
