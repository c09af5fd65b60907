package snap.db.riak;

import com.google.gson.JsonObject;

/**
 * Brings a document stored at an older version up to the next version, in place.
 */
public interface DocumentVersionTransform {

    void modifyDocument(JsonObject document);
}
