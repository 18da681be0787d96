package com.zenrarex.xkguard.commonlib;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by key, in access order. When the bitmaps pass a quarter of the heap the least recently
 * used ones are dropped. A null bitmap may be stored.
 */
public class MemoryCache {
    private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<>(10, 0.75f, true);
    private final long limit = Runtime.getRuntime().maxMemory() / 4;
    private long size = 0;

    public synchronized Bitmap get(String id) {
        return cache.get(id);
    }

    public synchronized void put(String id, Bitmap bitmap) {
        size -= sizeOf(cache.put(id, bitmap));
        size += sizeOf(bitmap);
        Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
        while (size > limit && it.hasNext()) {
            size -= sizeOf(it.next().getValue());
            it.remove();
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }

    private static long sizeOf(Bitmap bitmap) {
        return bitmap == null ? 0 : (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
