package snap.db.riak;

/**
 * An error of a Riak bean store.
 */
public class RiakDbException extends Exception {

    private static final long serialVersionUID = 1L;

    public RiakDbException(String message) {
        super(message);
    }

    public RiakDbException(Throwable cause) {
        super(cause);
    }
}
