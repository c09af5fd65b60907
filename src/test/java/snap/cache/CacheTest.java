/*
 * Tests the caches made by CacheManagerMap: an expiry cache drops items after a lifetime, an
 * invalidation cache keeps them until invalidated, and both run one fetch per key however many
 * callers ask at once. Caches from one manager share its entry capacity and evict the least
 * recently used entry across all of them. CountingFetch plays the slow source, counting its calls
 * and, when asked, waiting on a latch until the test releases it.
 */
package snap.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import snap.cache.map.CacheManagerMap;

public class CacheTest {

    /** A fetch that counts its calls and answers the key's value, or throws. */
    static class CountingFetch extends CacheFetch<String> {
        private static final long serialVersionUID = 1L;
        /**
         * Atomic because fetches run on pool threads while the test reads the count.
         */
        final AtomicInteger calls = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);
        final String value;

        CountingFetch(String value, boolean wait) {
            this.value = value;
            if (!wait) release.countDown();
        }

        public String fetchItem() throws Exception {
            calls.incrementAndGet();
            // A held fetch blocks here until release is counted down, at most five seconds so a
            // broken test cannot hang.
            release.await(5, TimeUnit.SECONDS);
            // A null value makes the fetch fail, for the error cases.
            if (value == null) throw new IllegalStateException("fetch failed");
            return value;
        }
    }

    @Test
    public void expiryCacheFetchesOnceUntilTheItemExpires() throws Exception {
        // Lifetime 300, which the 400 ms sleep below outlasts.
        Cache<String> cache = new CacheManagerMap(10).createExpiryCache("users", 300);
        CountingFetch fetch = new CountingFetch("Ann", false);

        assertEquals("Ann", cache.fetchItem("1", fetch));
        assertEquals("Ann", cache.fetchItem("1", fetch));
        assertEquals("Ann", cache.getItem("1"));
        assertEquals(1, fetch.calls.get());

        Thread.sleep(400);
        assertNull(cache.getItem("1"));
        assertEquals("Ann", cache.fetchItem("1", fetch));
        assertEquals(2, fetch.calls.get());

        cache.placeItem("2", "Bob");
        assertEquals("Bob", cache.getItem("2"));
        cache.invalidateItem("2");
        assertNull(cache.getItem("2"));
    }

    @Test
    public void invalidationCacheKeepsItemsUntilInvalidated() throws Exception {
        Cache<String> cache = new CacheManagerMap(10).createInvalidationCache("users");
        CountingFetch fetch = new CountingFetch("Ann", false);

        assertEquals("Ann", cache.fetchItem("1", fetch));
        Thread.sleep(20);
        assertEquals("Ann", cache.fetchItem("1", fetch));
        assertEquals(1, fetch.calls.get());

        cache.invalidateItem("1");
        assertNull(cache.getItem("1"));
        assertEquals("Ann", cache.fetchItem("1", fetch));
        assertEquals(2, fetch.calls.get());

        // A placed value replaces the cached one, and fetchItem answers it without calling the
        // fetch.
        cache.placeItem("1", "Bob");
        assertEquals("Bob", cache.fetchItem("1", fetch));
    }

    /** Callers on other threads asking for the same key wait for the one fetch. */
    private List<Future<String>> fetchConcurrently(Cache<String> cache, String key, CountingFetch fetch) throws Exception {
        // Four threads so that all four callers are inside fetchItem at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            results.add(pool.submit(() -> cache.fetchItem(key, fetch)));
        }
        // Gives each caller time to reach the cache while the fetch is still held; only then is it
        // released.
        Thread.sleep(200);
        fetch.release.countDown();
        pool.shutdown();
        return results;
    }

    @Test
    public void concurrentCallersShareOneFetch() throws Exception {
        for (Cache<String> cache : List.of(new CacheManagerMap(10).<String>createExpiryCache("e", 10000),
                new CacheManagerMap(10).<String>createInvalidationCache("i"))) {
            CountingFetch fetch = new CountingFetch("value", true);
            for (Future<String> result : fetchConcurrently(cache, "k", fetch)) {
                assertEquals("value", result.get(5, TimeUnit.SECONDS));
            }
            // Four callers, one fetch.
            assertEquals(1, fetch.calls.get());

            CountingFetch failing = new CountingFetch(null, true);
            for (Future<String> result : fetchConcurrently(cache, "f", failing)) {
                try {
                    result.get(5, TimeUnit.SECONDS);
                    fail("the fetch's exception is expected");
                } catch (java.util.concurrent.ExecutionException e) {
                    assertEquals("fetch failed", e.getCause().getMessage());
                }
            }
            // The single failed fetch hands its exception to all four waiting callers.
            assertEquals(1, failing.calls.get());
            // The failure is not cached: a new fetch for the same key succeeds.
            assertEquals("value", cache.fetchItem("f", new CountingFetch("value", false)));
        }
    }

    @Test
    public void cachesShareTheCapacityAndEvictTheLeastRecentlyUsed() throws Exception {
        CacheManagerMap manager = new CacheManagerMap(3);
        Cache<String> expiring = manager.createExpiryCache("a", 10000);
        Cache<String> invalidating = manager.createInvalidationCache("b");

        expiring.placeItem("1", "a1");
        invalidating.placeItem("1", "b1");
        expiring.placeItem("2", "a2");
        // Reading a1 makes it the most recent, so the order from oldest is b1, a2, a1; adding b2
        // beyond the capacity of 3 evicts b1.
        assertEquals("a1", expiring.getItem("1"));
        invalidating.placeItem("2", "b2");

        assertEquals(3, manager.getNumberOfEntries());
        assertNull(invalidating.getItem("1"));
        assertEquals("a1", expiring.getItem("1"));
        assertEquals("a2", expiring.getItem("2"));
        assertEquals("b2", invalidating.getItem("2"));
        // A new cache from the same manager does not see another cache's entry under the same key.
        assertNull(manager.createInvalidationCache("c").getItem("2"));
    }

    @Test
    public void asyncFetchGivesTheValueOrTheException() throws Exception {
        Cache<String> cache = new CacheManagerMap(10).createInvalidationCache("async");
        CountingFetch fetch = new CountingFetch("late", true);
        // Returns before the held fetch has run, so the value is ready only after the release.
        CacheAsyncValue value = cache.fetchItemAsync("1", fetch);
        fetch.release.countDown();
        assertEquals("late", value.get());
        assertSame("late", cache.getItem("1"));

        CacheAsyncValue failed = cache.fetchItemAsync("2", new CountingFetch(null, false));
        try {
            // get throws the fetch's own exception, not a wrapper around it.
            failed.get();
            fail("the fetch's exception is expected");
        } catch (IllegalStateException e) {
            assertEquals("fetch failed", e.getMessage());
        }
    }
}
