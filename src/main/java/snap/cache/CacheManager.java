package snap.cache;

import java.io.Serializable;

/**
 * A class to create cache objects.
 */
public interface CacheManager {

    /**
     * Returns number of entries.
     */
    int getNumberOfEntries();

     /**
      * Creates a cache with expiry for the given subKey.
      */
     <item extends Serializable> Cache<item> createExpiryCache(String subKey, long lifeMs);

     /**
      * Creates a cache with invalidation for the given subKey.
      */
     <item extends Serializable> Cache<item> createInvalidationCache(String subKey);

}
