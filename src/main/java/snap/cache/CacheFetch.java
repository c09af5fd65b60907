package snap.cache;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for calling a fetch method.
 */
public abstract class CacheFetch<item> implements Serializable {

    // The value
    private item value = null;

    // The exception, if fetch fails
    private Exception exception = null;

    // Whether the fetch has finished
    private boolean done = false;

    // Log
    private static final Logger log = LoggerFactory.getLogger(CacheFetch.class);

    // Constants
    private static final long serialVersionUID = 1L;

    /**
     * Subclasses should implement this to do whatever is needed to fetch the item.
     */
    public abstract item fetchItem() throws Exception;

    /**
     * Calls fetch.
     */
    public item getAndSet() throws Exception
    {
        // Records whether the success path already notified, so finally doesn't notify twice.
        boolean doneNotification = false;
        try {
            item valueNow = fetchItem();
            synchronized(this) {
                value = valueNow;
                done = true;
                this.notifyAll();
                doneNotification = true;
            }
            return value;
        } 
        catch(Exception e) 
        {
            exception = e;
            throw exception;
        }
        finally
        {
            // Also runs on failure, marking done and waking joiners so they never wait forever;
            // they then see the stored exception.
            synchronized(this) {
                done = true;
                if (!doneNotification) {
                    this.notifyAll();
                }
            }
        }
    }

    /**
     * If fetch is running on another thread, this will wait for fetched result.
     */
    public item joinAndGet() throws Exception
    {
        // Skips locking once a value or exception is set. A null result still passes through the
        // wait loop and returns once done.
        if (value == null && exception == null) {
            synchronized(this) {
                while (!done)
                    try { this.wait(); } catch(InterruptedException e) { log.warn(e.getMessage(), e); throw e; }
            }
        }

        // Every joiner of a failed fetch gets the same exception instance.
        if (exception != null) throw exception;
        return value;
    }
}
