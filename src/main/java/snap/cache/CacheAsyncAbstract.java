package snap.cache;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snap.task.Task;
import snap.task.TaskManagerAsynchronous;

/**
 * An implementation of Cache that handles "fetching" by creating a task.
 */
public abstract class CacheAsyncAbstract<item extends Serializable> implements Cache<item> {

    // Log
    private static final Logger log = LoggerFactory.getLogger(CacheAsyncAbstract.class);
    
    // Threads
    private static int threads = 20;

    // Task manager to handle async loading
    private static volatile TaskManagerAsynchronous<Task> taskManager;

    /**
     * Set the number of threads to use for async fetching.
     */
    public static void setNumberOfThread(int threads)
    {
        // The new count only applies if set before the first async fetch; after that the shared
        // manager keeps the thread count it was built with.
        CacheAsyncAbstract.threads = threads;
        if (taskManager!=null)
            log.warn("Setting number of threads after manager was created.");
    }

    /**
     * Fetches a cache item asynchronously.
     */
    @Override
    public CacheAsyncValue fetchItemAsync(String key, CacheFetch<item> fetchMethod) throws Exception
    {
        // Double-checked lazy creation: the volatile field publishes the manager, and the class
        // lock ensures one manager shared by every cache of every subclass.
        if (taskManager==null) synchronized(CacheAsyncAbstract.class) {
            if (taskManager==null)
                taskManager = new TaskManagerAsynchronous<>(threads);
        }
        // Created pending (fetch set), so get() blocks until the task calls set or exception.
        CacheAsyncValue result = new CacheAsyncValue(fetchMethod);
        taskManager.addTask(new FetchTask(key, fetchMethod, result));
        return result;
    }

    /**
     * A runnable to fetch a cache object for a task manager.
     */
    private class FetchTask implements Task {

        // Constants
        private static final long serialVersionUID = 1L;

        // The fetch object
        private String key;
        private CacheFetch<item> fetch;
        private CacheAsyncValue result;

        // Create fetch task
        FetchTask(String aKey, CacheFetch<item> aFetch, CacheAsyncValue aResult)
        {
            key = aKey;
            fetch = aFetch;
            result = aResult;
        }

        // Executes the fetch
        public void execute()
        {
            try
            {
                // Runs the normal fetchItem on a pool thread, so async and direct requests for the
                // same key share one fetch.
                result.set(CacheAsyncAbstract.this.fetchItem(key, fetch));
            }
            catch(Exception e)
            {
                result.exception(e);
            }
            catch(Throwable t)
            {
                // Non-Exception throwables are wrapped so waiters in get() are always released and
                // can rethrow.
                result.exception(new Exception(t));
            }
        }
    }

}
