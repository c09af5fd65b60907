package snap.cache.map;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import snap.cache.Cache;
import snap.cache.CacheManager;

/**
 * An implementation of a map backed cache manager. The expired item deletion is triggered by fetches.
 */
public class CacheManagerMap implements CacheManager {

    // The map used by the cache
    private LinkedHashMap<String, Serializable> cache;

    /**
     * Constructor.
     */
    public CacheManagerMap(int capacity)
    {
        // Insertion-ordered map that drops its eldest entry once a put pushes size past capacity.
        // Since touch re-inserts keys, eldest means least recently touched: capacity 2 holding a,
        // b, then touch a and put c, evicts b.
        cache = new LinkedHashMap<String,Serializable>(capacity) {
            private static final long serialVersionUID = 1L;
            protected boolean removeEldestEntry(Map.Entry eldest) { return size() > capacity; }
        };
    }

    /**
     * Returns number of entries.
     */
    public int getNumberOfEntries()
    {
        // Every access locks the map itself, since one LinkedHashMap is shared by all caches from
        // this manager.
        synchronized(cache) { return cache.size(); }
    }

    /**
     * Creates a cache with expiry for the given subKey.
     */
    @Override
    public <item extends Serializable> Cache<item> createExpiryCache(String subKey, long lifeMs)
    {
        return new CacheMapExpires<>(this, subKey, lifeMs);
    }

    /**
     * Creates a cache with invalidation for the given subKey.
     */
    @Override
    public <item extends Serializable> Cache<item> createInvalidationCache(String subKey)
    {
        return new CacheMapInvalidate<>(this, subKey);
    }

    /**
     * Returns an object for a key.
     */
    <type extends Serializable> type get(String key)
    {
        // Plain lookup that leaves order unchanged, so it doesn't delay eviction.
        synchronized(cache) { return (type)cache.get(key); }
    }

    /**
     * Returns an object for a key, moving it to the end of the map order.
     */
    <type extends Serializable> type getAndTouch(String key)
    {
        // Remove and re-put moves the key to the end of insertion order, making it the last
        // eviction candidate.
        synchronized(cache) {
            type value = (type)cache.get(key);
            if (value!=null) {
                cache.remove(key);
                cache.put(key, value);
            }
            return value;
        }
    }

    /**
     * Move the given key to the end of the map order.
     */
    void touch(String key)
    {
        synchronized(cache) {
            Serializable value = cache.get(key);
            if (value!=null) {
                cache.remove(key);
                cache.put(key, value);
            }
        }
    }

    /**
     * Remove items.
     */
    void remove(String key)
    {
        synchronized(cache) {
            cache.remove(key);
        }
    }

    /**
     * Put items.
     */
    void put(String key, Serializable item)
    {
        synchronized(cache) {
            cache.put(key, item);
        }
    }

}
