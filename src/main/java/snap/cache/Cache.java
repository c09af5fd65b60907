package snap.cache;

import java.io.Serializable;

//
// There are four important concepts here:
//
//     placing    : a method of putting items directly in the cache. Using getItem to get an entry will always return the items placed so far.
//     invalidating: a method of removing items from the cache. This is most useful when objects in the cache are or may be changed by other processes
// and we want to try to keep the cache up to date. Using getItem will return null.
//     CacheFetch : a method for lazy fetching of values from the cache. This is usually the main method of use, where if the requested item is not in the cache,
// it will be fetched using the CacheFetch object. By default all requests for the same entry from multiple threads will only execute a single fetch.
//     CacheExpiry : with CacheFetch, the cache manager can connect a expire time for the item or not. With CacheInvalidate the cache manager is expected
// to trigger placeItem and invalidation when an object needs to be updated or removed.


/**
 * Interface for Cache.
 */
public interface Cache<item extends Serializable> {

    /** Place an item. */
    void placeItem(String key, item item);

    /** Invalidate an item. */
    void invalidateItem(String key);

    /** Gets an item from the cache. */
    item getItem(String key);

    /** Fetches a cache item, using the given fetch if it isn't cached. Further calls for the same key
     * wait for the first fetch to complete and then get its result.*/
    item fetchItem(String key, CacheFetch<item> fetchMethod) throws Exception;

    /** Asynchronously fetches a cache item. */
    CacheAsyncValue fetchItemAsync(String key, CacheFetch<item> fetchMethod) throws Exception;
}
