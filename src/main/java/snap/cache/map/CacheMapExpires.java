package snap.cache.map;

import java.io.Serializable;

import snap.cache.CacheAsyncAbstract;
import snap.cache.CacheFetch;

/**
 * An implementation of a cache that expires items after a time limit.
 */
public class CacheMapExpires<item extends Serializable> extends CacheAsyncAbstract<item> {

    // The manager
    private CacheManagerMap cacheManagerMap;

    // The key for this cache
    private String subkey;

    // The lifetime of a item object
    private long lifeMs;

    /**
     * Creates a new CacheExpires for the given sub key and expiration time.
     */
    public CacheMapExpires(CacheManagerMap cacheManagerMap, String subkey, long lifeMs)
    {
        this.cacheManagerMap = cacheManagerMap;
        this.subkey = subkey;
        this.lifeMs = lifeMs;
    }

    /**
     * Places an item.
     */
    public void placeItem(String key, item item)
    {
        // Keys are stored as "subkey.key" so caches sharing one manager don't collide, e.g. "user"
        // and "42" give "user.42". The lifetime starts now.
        cacheManagerMap.put(subkey + "." + key, new CacheMapExpiryEntry(subkey + "." + key, item));
    }

    /**
     * Invalidate an item.
     */
    public void invalidateItem(String key)
    {
        cacheManagerMap.remove(subkey + "." + key);
    }

    /**
     * Returns the item from the cache.
     */
    public item getItem(String key)
    {
        CacheMapExpiryEntry cacheMapExpiryEntry = cacheManagerMap.get(subkey + "." + key);
        return cacheMapExpiryEntry != null ? (item)cacheMapExpiryEntry.getItem() : null;
    }

    /**
     * Fetches a item from cache, fetching it if needed.
     */
    public item fetchItem(String key, CacheFetch<item> fetch) throws Exception
    {
        item item = null;
        // Unlocked first look: a live entry, a running fetch, an expired entry or nothing.
        Object cacheObject = cacheManagerMap.getAndTouch(subkey + "." + key);

        // An expired entry falls through to the locked path to be replaced.
        if (cacheObject instanceof CacheMapExpires.CacheMapExpiryEntry && !((CacheMapExpiryEntry)cacheObject).isExpired())
            item = ((CacheMapExpiryEntry)cacheObject).getItem();
        else if (cacheObject instanceof CacheFetch)
            item = ((CacheFetch<item>)cacheObject).joinAndGet();
        else {
            CacheFetch<item> otherFetch = null;
            // Locking this cache lets only one caller register its fetch per key; the recheck sees
            // fetches or values placed since the unlocked read.
            synchronized(this) {
                cacheObject = cacheManagerMap.getAndTouch(subkey + "." + key);
                // An expired entry found here is removed by getItem, which returns null, so this
                // caller fetches directly without registering.
                if (cacheObject == null)
                    cacheManagerMap.put(subkey + "." + key, fetch);
                else if (cacheObject instanceof CacheFetch)
                    otherFetch = (CacheFetch<item>)cacheObject;
                else if (cacheObject != null)
                    item = ((CacheMapExpiryEntry)cacheObject).getItem();
            }

            // If item is already available, just move along
            if (item == null) {
                // If other fetch, join it and get its value
                if (otherFetch != null)
                    item = otherFetch.joinAndGet();

                // Otherwise, it's up to fetch to fetch it then place it
                else {
                    // On failure the placeholder is removed so the next call starts a new fetch;
                    // callers already joined still get the exception.
                    try { item = fetch.getAndSet(); }
                    catch(Exception e) { invalidateItem(key); throw e; }
                    // Replaces the fetch placeholder with an expiry entry, timed from completion
                    // rather than start.
                    placeItem(key, item);
                }
            }

        }

        return item;
    }

    /**
     * A Cache Expiry Entry.
     */
    private class CacheMapExpiryEntry implements Serializable {

        // Constants
        private static final long serialVersionUID = 1L;

        // The time entry expires
        private long expiresWhen;

        // The value
        private item item;

        // The key in the cache manager
        private String key;

        /**
         * Constructor.
         */
        private CacheMapExpiryEntry(String key, item item)
        {
            this.item = item;
            this.key = key;
            // E.g. lifeMs 60000 placed at time t stays valid through t+60000 inclusive.
            expiresWhen = System.currentTimeMillis() + lifeMs;
        }

        /**
         * Whether the cache entry is expired.
         */
        private boolean isExpired()
        {
            return System.currentTimeMillis() > expiresWhen;
        }

        /**
         * Return the cache entry.
         */
        private item getItem()
        {
            // Expired entries are removed only here on access or by capacity eviction.
            if (isExpired()) {
                cacheManagerMap.remove(key);
                return null;
            }
            cacheManagerMap.touch(key);
            return item;
        }
    }

}
