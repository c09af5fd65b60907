package snap.cache;

import java.io.Serializable;

/**
 * A CacheAsyncValue is a wrapper to handle asynchronous fetches from cache objects.
 */
public class CacheAsyncValue {

    // The value
    public Object value;

    // The fetch
    public CacheFetch<?> fetch;

    // An exception that happened on fetch
    public Exception exception = null;

    /**
     * Creates an async value for a value.
     */
    CacheAsyncValue(Object aValue)
    {
        // Already resolved: fetch stays null, so get() returns at once.
        value = aValue;
    }

    /**
     * Creates a result for a fetch.
     */
    CacheAsyncValue(CacheFetch<?> aFetch)
    {
        fetch = aFetch;
    }

    /**
     * Sets the value.
     */
    void set(Object aValue)
    {
        // Clearing fetch under the lock is what releases waiters in get().
        synchronized(this) {
            value = aValue;
            fetch = null;
            this.notifyAll();
        }
    }

    /**
     * Sets an exception.
     */
    void exception(Exception anException)
    {
        synchronized(this) {
            exception = anException;
            fetch = null;
            this.notifyAll();
        }
    }

    /**
     * Returns the value for given type.
     */
    public <item extends Serializable> item get() throws Exception
    {
        // The unlocked check is a fast path; the loop rechecks under the lock because wait may
        // wake spuriously.
        if (fetch!=null) synchronized(this) {
            while (fetch!=null) this.wait();
        }
        // A failed fetch rethrows the same exception to every caller.
        if (exception!=null) throw exception;
        return (item)value;
    }
}
