package snap.cache.map;

import java.io.Serializable;

import snap.cache.CacheAsyncAbstract;
import snap.cache.CacheFetch;

/**
 * An implementation of a cache that removes items only by invalidation.
 */
public class CacheMapInvalidate<item extends Serializable> extends CacheAsyncAbstract<item> {

    // The manager
    private CacheManagerMap cacheManagerMap;

    // The key for this cache
    private String subkey;

    /**
     * Creates a InvalidationCache for the given sub key.
     */
    public CacheMapInvalidate(CacheManagerMap cacheManagerMap, String subkey)
    {
        this.cacheManagerMap = cacheManagerMap;
        this.subkey = subkey;
    }

    /**
     * Places an item.
     */
    public void placeItem(String key, item item)
    {
        // Stored unwrapped, so it stays until invalidated or evicted by capacity.
        cacheManagerMap.put(subkey + "." + key, item);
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
        // Touches the key so a read counts as recent use for eviction.
        return cacheManagerMap.getAndTouch(subkey + "." + key);
    }

    /**
     * Fetches a item from cache, fetching it if needed.
     */
    public item fetchItem(String key, CacheFetch<item> fetch) throws Exception
    {
        item item = null;
        // Three cases: a running fetch to join, nothing yet, or a stored item returned as is.
        Object cacheObject = cacheManagerMap.getAndTouch(subkey + "." + key);

        if (cacheObject instanceof CacheFetch)
            item = ((CacheFetch<item>)cacheObject).joinAndGet();
        else if (cacheObject == null) {
            CacheFetch<item> otherFetch = null;
            // Recheck under lock so only the first caller registers its fetch; later callers find
            // the placeholder and join it.
            synchronized(this) {
                cacheObject = cacheManagerMap.getAndTouch(subkey + "." + key);
                if (cacheObject == null)
                    cacheManagerMap.put(subkey + "." + key, fetch);
                else if (cacheObject instanceof CacheFetch)
                    otherFetch = (CacheFetch<item>)cacheObject;
                else if (cacheObject != null)
                    item = (item)cacheObject;
            }

            // If item is already available, just move along
            if (item == null) {
                // If other fetch, join it and get its value
                if (otherFetch != null)
                    item = otherFetch.joinAndGet();

                    // Otherwise, it's up to fetch to fetch it then place it
                else {
                    // On failure the placeholder is removed so the next call retries rather than
                    // joining a failed fetch.
                    try { item = fetch.getAndSet(); }
                    catch(Exception e) { invalidateItem(key); throw e; }
                    // Replaces the placeholder with the item, so later calls stop joining.
                    placeItem(key, item);
                }
            }
        }
        else item = (item)cacheObject;

        return item;
    }

}
