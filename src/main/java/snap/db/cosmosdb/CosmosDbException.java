package snap.db.cosmosdb;

/**
 * An error of a Cosmos DB bean store.
 */
public class CosmosDbException extends Exception {

    private static final long serialVersionUID = 1L;

    public CosmosDbException(String message) {
        super(message);
    }

    public CosmosDbException(Throwable cause) {
        super(cause);
    }
}
