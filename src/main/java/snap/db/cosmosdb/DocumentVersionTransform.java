package snap.db.cosmosdb;

import com.microsoft.azure.documentdb.Document;

/**
 * Brings a document stored at an older version up to the next version, in place.
 */
public interface DocumentVersionTransform {

    void modifyDocument(Document document);
}
