/*
 * Keeps a static pool of named LRU caches for parsed layout values such as colors, drawables,
 * sizes and strings. getCache creates each named cache lazily on first use. Each new instance
 * registers a close-document action that empties the pool and evicts that instance. Entries can
 * carry an explicit size through WrapLruObject, which sizeOf reports; other entries count as 1, so
 * maxSize then limits the entry count.
 */
package cn.norvavio.moffice.common.klayout.util;

import android.util.LruCache;

import cn.norvavio.moffice.memorymanager.CloseActionManager;

import java.util.HashMap;
import java.util.Map;

public class KLayoutCache {
    private static final String CACHE_COLOR = "klayout_cache_color";
    private static final String CACHE_DRAWABLE = "klayout_cache_drawable";
    private static final String CACHE_SIZE = "klayout_cache_size";
    private static final String CACHE_STRING = "klayout_cache_string";
    /**
     * Maps a cache name to its instance; null until the first getCache and again after release().
     */
    static Map<String, KLayoutCache> sCachePool;
    /**
     * Null when maxSize is not positive, which makes get always return null and put store nothing.
     */
    SimpleLruCache mLruCache;

    static class SimpleLruCache extends LruCache<Object, Object> {
        SimpleLruCache(int size) {
            super(size);
        }

        Object getWrap(Object key) {
            if (key != null) {
                Object obj = super.get(key);
                if (obj instanceof WrapLruObject) {
                    obj = ((WrapLruObject) obj).obj;
                }
                return obj;
            }
            return null;
        }

        @Override
        protected int sizeOf(Object key, Object value) {
            // LruCache's default sizeOf is 1, so unsized entries count once each against maxSize.
            return value instanceof WrapLruObject ? ((WrapLruObject) value).size
                : super.sizeOf(key, value);
        }

        void putWrap(Object key, Object value, Integer size) {
            // Null keys or values are dropped silently; LruCache.put would throw on them.
            if (key != null && value != null) {
                if (size != null) {
                    super.put(key, new WrapLruObject(value, size.intValue()));
                } else {
                    super.put(key, value);
                }
            }
        }
    }

    static class WrapLruObject {
        Object obj;
        int size;

        WrapLruObject(Object obj, int size) {
            this.obj = obj;
            this.size = size;
        }
    }

    private KLayoutCache(int maxSize) {
        if (maxSize > 0) {
            this.mLruCache = new SimpleLruCache(maxSize);
        }
        // Each constructed cache registers one action, which clears the shared pool and evicts
        // only this instance's entries.
        CloseActionManager.INSTANCE.registerCloseDocumentAction(new Runnable() {
            @Override
            public void run() {
                if (KLayoutCache.sCachePool != null) {
                    KLayoutCache.sCachePool.clear();
                }
                if (KLayoutCache.this.mLruCache != null) {
                    KLayoutCache.this.mLruCache.evictAll();
                }
            }
        });
    }

    public static void clear() {
        if (sCachePool != null) {
            // Only removes the caches from the pool; their entries are not evicted here.
            sCachePool.clear();
        }
    }

    public static void clear(String... clearTypes) {
        if (sCachePool != null && clearTypes != null) {
            for (String type : clearTypes) {
                // Unknown names are skipped; matching caches are removed from the pool and
                // evicted.
                if (sCachePool.containsKey(type)) {
                    KLayoutCache kLayoutCache = sCachePool.remove(type);
                    if (!(kLayoutCache == null || kLayoutCache.mLruCache == null)) {
                        kLayoutCache.mLruCache.evictAll();
                    }
                }
            }
        }
    }

    private static KLayoutCache getCache(String cacheKey, int maxSize) {
        if (sCachePool == null) {
            sCachePool = new HashMap<>();
        }
        if (sCachePool.containsKey(cacheKey)) {
            return sCachePool.get(cacheKey);
        }
        KLayoutCache kLayoutCache = new KLayoutCache(maxSize);
        sCachePool.put(cacheKey, kLayoutCache);
        return kLayoutCache;
    }

    public static KLayoutCache getColorCache() {
        // Limits are in sizeOf units, so with unsized puts 3145728 caps the entry count.
        return getCache(CACHE_COLOR, 3145728);
    }

    public static KLayoutCache getDrawableCache() {
        return getCache(CACHE_DRAWABLE, 10485760);
    }

    public static KLayoutCache getSizeCache() {
        return getCache(CACHE_SIZE, 3145728);
    }

    public static KLayoutCache getStringCache() {
        return getCache(CACHE_STRING, 3145728);
    }

    public static void release() {
        if (sCachePool != null) {
            sCachePool.clear();
            // Nulling the pool makes the next getCache build a new map.
            sCachePool = null;
        }
    }

    public <T> T get(Object key) {
        // The presence check and getWrap each touch the entry and refresh its recency. The
        // unchecked cast means the caller's expected type must match what was stored, or a
        // ClassCastException is raised at the call site.
        if (this.mLruCache == null || this.mLruCache.get(key) == null) {
            return null;
        }
        return (T) this.mLruCache.getWrap(key);
    }

    public <T> T put(Object key, T value) {
        if (this.mLruCache != null) {
            this.mLruCache.putWrap(key, value, null);
        }
        // Returns the value whether or not it was stored.
        return value;
    }

    public <T> T put(Object key, T value, Integer byteCount) {
        if (this.mLruCache != null) {
            this.mLruCache.putWrap(key, value, byteCount);
        }
        return value;
    }
}
