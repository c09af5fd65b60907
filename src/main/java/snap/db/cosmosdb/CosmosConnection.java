/*
 * Opens a Cosmos DB client and makes sure the database exists by asking to create it and taking a
 * 409 conflict to mean it is already there. createTable uses the same create-or-accept-conflict
 * step for collections. The client and the database link are kept for the object's life and shared
 * by every later call, so the constructor must succeed before any of them.
 */
package snap.db.cosmosdb;

import com.microsoft.azure.documentdb.ConflictResolutionPolicy;
import com.microsoft.azure.documentdb.ConnectionPolicy;
import com.microsoft.azure.documentdb.ConsistencyLevel;
import com.microsoft.azure.documentdb.Database;
import com.microsoft.azure.documentdb.DocumentClient;
import com.microsoft.azure.documentdb.DocumentClientException;
import com.microsoft.azure.documentdb.DocumentCollection;
import com.microsoft.azure.documentdb.IndexingPolicy;
import com.microsoft.azure.documentdb.PartitionKeyDefinition;
import com.microsoft.azure.documentdb.UniqueKeyPolicy;

/**
 * A connection to a Cosmos DB database, created when it is absent.
 */
public class CosmosConnection {

    // Cosmos DB answers this status when a resource with the same id exists
    private static final int CONFLICT = 409;

    private DocumentClient documentClient;
    private String dbBaseLink;

    /**
     * On any failure except the conflict, the client is closed before the exception leaves,
     * because a failed constructor never hands the caller an instance it could close.
     */
    public CosmosConnection(String serviceEndpoint, String masterKey, String databaseId) throws CosmosDbException {
        documentClient = new DocumentClient(serviceEndpoint, masterKey, ConnectionPolicy.GetDefault(), ConsistencyLevel.Session);
        // Built from the id alone, with no server call; an id of "shop" gives "dbs/shop".
        dbBaseLink = "dbs/" + databaseId;
        Database database = new Database();
        database.setId(databaseId);
        try {
            documentClient.createDatabase(database, null);
        } catch (DocumentClientException e) {
            if (e.getStatusCode() != CONFLICT) {
                documentClient.close();
                throw new CosmosDbException(e);
            }
        } catch (RuntimeException e) {
            documentClient.close();
            throw e;
        }
    }

    public DocumentClient getDocumentClient() {
        return documentClient;
    }

    /**
     * Returns the link of the database, to which collection links are appended.
     */
    public String getDbBaseLink() {
        return dbBaseLink;
    }

    /**
     * Creates the collection with the settings given (those not null) if it is absent.
     *
     * @return whether the collection was created
     */
    public boolean createTable(String collectionName, UniqueKeyPolicy uniqueKeyPolicy, ConflictResolutionPolicy conflictResolutionPolicy,
            Integer defaultTimeToLive, IndexingPolicy indexingPolicy, PartitionKeyDefinition partitionKeyDefinition) throws CosmosDbException {
        // Only the settings given non-null are applied; the rest keep whatever a new
        // DocumentCollection holds.
        DocumentCollection collection = new DocumentCollection();
        collection.setId(collectionName);
        if (uniqueKeyPolicy != null) {
            collection.setUniqueKeyPolicy(uniqueKeyPolicy);
        }
        if (conflictResolutionPolicy != null) {
            collection.setConflictResolutionPolicy(conflictResolutionPolicy);
        }
        if (defaultTimeToLive != null) {
            collection.setDefaultTimeToLive(defaultTimeToLive);
        }
        if (indexingPolicy != null) {
            collection.setIndexingPolicy(indexingPolicy);
        }
        if (partitionKeyDefinition != null) {
            collection.setPartitionKey(partitionKeyDefinition);
        }
        try {
            documentClient.createCollection(dbBaseLink, collection, null);
            return true;
        } catch (DocumentClientException e) {
            // An existing collection is accepted as it is: its settings are not compared with
            // those passed in, so changed arguments do not alter it.
            if (e.getStatusCode() == CONFLICT) {
                return false;
            }
            throw new CosmosDbException(e);
        }
    }
}
