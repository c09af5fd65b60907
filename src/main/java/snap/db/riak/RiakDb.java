/*
 * Maps one Java bean type onto one Riak bucket, storing each bean as a JSON document under a key
 * built from its id fields and reading it back through Gson. A concrete subclass supplies the id
 * field names through initFields and may supply ordered document transforms that upgrade older
 * stored JSON when it is read. The constructor resolves the id names, the transform list and the
 * bucket. The insert, update, delete and select methods then build a Location from the key and run
 * one client command each. The inner query classes register secondary indexes that
 * createRiakObject writes on every store, look up matching keys, and hand them to QueryPart, which
 * combines them as sets before fetching each bean by key.
 */
package snap.db.riak;

import com.basho.riak.client.api.commands.indexes.BinIndexQuery;
import com.basho.riak.client.api.commands.indexes.IntIndexQuery;
import com.basho.riak.client.api.commands.indexes.SecondaryIndexQuery;
import com.basho.riak.client.api.commands.kv.DeleteValue;
import com.basho.riak.client.api.commands.kv.FetchValue;
import com.basho.riak.client.api.commands.kv.StoreValue;
import com.basho.riak.client.core.query.Location;
import com.basho.riak.client.core.query.Namespace;
import com.basho.riak.client.core.query.RiakObject;
import com.basho.riak.client.core.query.indexes.LongIntIndex;
import com.basho.riak.client.core.query.indexes.StringBinIndex;
import com.basho.riak.client.core.util.BinaryValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import snap.bean.ObjectMapper;
import snap.cache.CacheManager;
import snap.db.JsonBigDecimalDeserializer;
import snap.db.JsonBigDecimalSerializer;
import snap.db.JsonDateDeserializer;
import snap.db.JsonDateSerializer;

/**
 *
 * Database Helper class for mapping Riak value calls to and from a key field, into Java Beans
 * 
 * In this class the term document normally refers to the JSON representation of the Java Bean or POJO which is stored in Riak
 *
 */
public abstract class RiakDb<bean extends Serializable> {

    // Gson instance with custom serialisers and deserialisers for Date and BigDecimal
    private static Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateSerializer())
            .registerTypeAdapter(Date.class, new JsonDateDeserializer())
            .registerTypeAdapter(BigDecimal.class, new JsonBigDecimalSerializer())
            .registerTypeAdapter(BigDecimal.class, new JsonBigDecimalDeserializer()).create();

    /**
     * Property added to every stored JSON document. It holds the document version, which is the
     * transform count plus one at write time, and deserializeRiakObject reads it to decide which
     * transforms still have to run.
     */
    private static final String SNAP_VERSION_KEY = "_snapversion";

    /**
     * Transform lists cached per concrete subclass. createDocumentVersionTransforms therefore runs
     * once per subclass, and all instances of that subclass share one list, whose order defines
     * the version numbers.
     */
    private static final Map<Class<? extends RiakDb<?>>, List<DocumentVersionTransform>> documentsVersioningMap = new ConcurrentHashMap<>();

    /**
     * Connection whose client executes every fetch, store, delete and index query issued by this
     * class and its inner queries.
     */
    private RiakConnection riakConnection;
    private CacheManager cacheManager;
    /**
     * Used for the String id type check in the constructor and as the Gson target type when
     * documents are read back.
     */
    private Class<bean> beanClass;
    /**
     * Bucket resolved in the constructor from the bean's simple class name in lower case, so a
     * bean class named Customer maps to the bucket customer. Every key and index operation here
     * runs inside this namespace.
     */
    private Namespace namespace;
    /**
     * Copies of the id names with the first letter lowercased. Only their count and their text in
     * error messages are read here.
     */
    private String[] beanIdFields = null;
    /**
     * Id names exactly as returned by initFields. They are passed to ObjectMapper to read the key
     * values and to write a generated id.
     */
    private String[] beanIdFieldNames = null;
    /**
     * Shared list taken from documentsVersioningMap. The transform at index t takes a document
     * from version t+1 to t+2, so the list must only ever be appended to.
     */
    private List<DocumentVersionTransform> documentVersionTransforms;

    // The Riak 2i keys
    Map<String, String[]> compoundIndexes;
    /**
     * These sets and the compound map above stay null until a query of that kind is prepared, and
     * createRiakObject skips a null set. The compound map pairs an index name with the capitalised
     * field names whose values are joined into its single bin value.
     */
    Set<String> stringIndexes;
    Set<String> longIndexes;
    Set<String> dateIndexes;
    Set<String> booleanIndexes;

    /**
     * Basic CRUD operations on the namespace passed in
     *
     * @param riakConnection The Riak connection
     * @param beanClass Class of the bean associated with the namespace
     * @throws RiakDbException
     */
    protected RiakDb(RiakConnection riakConnection, Class<bean> beanClass) throws RiakDbException {
        // Delegates with a null cache manager. In the code here the manager is only stored and
        // returned by getCacheManager.
        this(riakConnection, null, beanClass);
    }

    /**
     * Basic CRUD operations on the namespace passed in
     *
     * @param riakConnection The Riak connection
     * @param beanClass Class of the bean associated with the namespace
     * @throws RiakDbException
     */
    protected RiakDb(RiakConnection riakConnection, CacheManager cacheManager, Class<bean> beanClass)
            throws RiakDbException {
        this.riakConnection = riakConnection;
        this.cacheManager = cacheManager;
        this.beanClass = beanClass;

        // The fast path reads the cached list without locking. On a miss, the synchronized block
        // checks again, so two instances built at the same time for the same subclass create and
        // store only one list.
        documentVersionTransforms = documentsVersioningMap.get(getClass());
        if (documentVersionTransforms == null) {
            synchronized (documentsVersioningMap) {
                if (!documentsVersioningMap.containsKey(getClass())) {
                    // This runs while the superclass constructor is still executing. An override
                    // therefore sees the subclass's own instance fields unset and must build its
                    // list without them.
                    documentVersionTransforms = createDocumentVersionTransforms();
                    // The unchecked cast holds because getClass() of any instance is RiakDb or one
                    // of its subclasses.
                    documentsVersioningMap.put((Class<? extends RiakDb<?>>) getClass(), documentVersionTransforms);
                } else {
                    documentVersionTransforms = documentsVersioningMap.get(getClass());
                }
            }
        }

        //--- Get the key field names of the bean
        String[] beanIdDescription = initFields();
        // initFields is also called before the subclass constructor body and field initialisers
        // have run. A null result ends construction with the exception in the else branch, and no
        // namespace is resolved.
        if (beanIdDescription != null) {

            // Set the riak id fields to the descriptors
            beanIdFieldNames = beanIdDescription;

            // Convert the description to just the fields expected when riak JSON bean has been identically mapped 
            beanIdFields = new String[beanIdFieldNames.length];
            // Only the first letter changes, for example "CustomerId" becomes "customerId". An
            // empty name would make substring throw.
            for (int t = 0; t < beanIdFields.length; t++) {
                beanIdFields[t] = beanIdFieldNames[t].substring(0, 1).toLowerCase() + beanIdFieldNames[t].substring(1);
            }

            // Check the class type of the fields (must be strings at the moment)
            try {
                // A single ID field must be a String
                if (beanIdFields.length == 1) {
                    // With a single id field the key is the raw field value, so that field must be
                    // a String. insert casts it to String and may fill it with a UUID. Creating
                    // the throwaway instance needs an accessible no-argument constructor, and the
                    // reflection exceptions below are wrapped otherwise. Compound id fields are
                    // not type-checked.
                    for (String beanIdFieldName : beanIdFieldNames) {
                        Class<?> fieldType = ObjectMapper.getFieldType(beanIdFieldName, beanClass.newInstance());
                        if (!String.class.equals(fieldType)) {
                            throw new RiakDbException("Bean type '" + beanClass.getName() +
                                    "' does not have a String id Property '" + beanIdFieldName +
                                    "'. Riak requires such a field in every bean");
                        }
                    }
                }
            } catch (InstantiationException e) {
                // Both reflection failures are rethrown as RiakDbException, so the constructor
                // only declares that one checked type.
                throw new RiakDbException(e);
            } catch (IllegalAccessException e) {
                throw new RiakDbException(e);
            }

            // Set the bucket name to be the same as the bean name (in lowercase)
            String bucketName = beanClass.getSimpleName().toLowerCase();

            // Set namespace to work with    
            namespace = riakConnection.getNamespace(bucketName);
        } else {
            // Reached only when initFields returns null.
            throw new RiakDbException("You need to supply at least one key field for " + getClass().getName());
        }
    }

    public CacheManager getCacheManager() {
        // Returns whatever was passed to the constructor, which is null when the two-argument
        // constructor was used.
        return cacheManager;
    }

    /**
     * Get the Riak id (key) from a key bean
     */
    private String getDocumentId(bean obj) {
        // Builds the key from the names as given by initFields. It produces the same text as
        // select(Object...) and delete(Object...) build from loose id values in the same order.
        return getFieldsKey(obj, beanIdFieldNames);
    }

    /**
     * Get the key fields from the bean, separated by a .
     *
     * @param obj {@code bean} Object to get the fields from
     * @param fields {@code String[]} Field names to get from the bean
     * @return {@code String} The key combined from the bean
     */
    private String getFieldsKey(bean obj, String[] fields) {
        // Get the document Id
        if (fields.length == 1) {
            // Normal single id bean
            String fieldName = fields[0];
            // String concatenation turns a null field value into the text "null", which then
            // becomes the key.
            return "" + ObjectMapper.getFieldValue(fieldName, obj);
        } else {
            // Compound id bean
            StringBuffer sb = new StringBuffer();
            // Values are joined with dots in field order. For example, fields Region and Number
            // with values "EU" and 42 give "EU.42". A dot inside a value is kept as it is.
            for (String fieldName : fields) {
                if (sb.length() > 0) {
                    sb.append(".");
                }
                sb.append(ObjectMapper.getFieldValue(fieldName, obj));
            }
            return sb.toString();
        }
    }

    /**
     * Returns the key field names of the bean mapped through this class
     */
    protected abstract String[] initFields() throws RiakDbException;

    protected List<DocumentVersionTransform> createDocumentVersionTransforms() throws RiakDbException {
        // The default has no transforms, so every document is written as version 1 and read
        // without any upgrade step. Subclasses override this to return their transforms in version
        // order.
        return new ArrayList<>();
    }

    /**
     * Create a Riak object from the bean passed in
     *
     * @param obj {@code bean} Bean object to store as a Riak Object
     * @return {@code RiakObject} RiakObject that is equivalent of the bean passed in
     */
    protected RiakObject createRiakObject(bean obj) {
        // Serialising to a JSON tree first lets the version property be added beside the bean's
        // own properties before the text is produced. Date and BigDecimal values go through the
        // registered adapters.
        JsonElement jsonElement = gson.toJsonTree(obj);
        // For example, with two registered transforms every document is written with
        // "_snapversion" set to 3, the version the newest transform produces.
        jsonElement.getAsJsonObject().addProperty(SNAP_VERSION_KEY, documentVersionTransforms.size() + 1);
        RiakObject riakObject = new RiakObject().setContentType("application/json")
                .setValue(BinaryValue.create(gson.toJson(jsonElement)));

        // Each compound index gets one bin value built exactly like a compound key, so
        // CompoundQuery can look it up from a probe bean. getIndex with a named index returns that
        // index on the object and creates it when it is absent.
        if (compoundIndexes != null) {
            for (String index : compoundIndexes.keySet()) {
                String value = getFieldsKey(obj, compoundIndexes.get(index));
                ((StringBinIndex) riakObject.getIndexes().getIndex(StringBinIndex.named(index))).add(value);
            }
        }

        if (stringIndexes != null) {
            for (String index : stringIndexes) {
                // A null field is indexed as the literal text "null", so
                // StringQuery.equals("null") finds beans whose field was unset when they were
                // stored.
                Object objectValue = ObjectMapper.getFieldValue(index, obj);
                String value;
                if (objectValue != null) {
                    value = objectValue.toString();
                } else {
                    value = "null";
                }
                ((StringBinIndex) riakObject.getIndexes().getIndex(StringBinIndex.named(index))).add(value);
            }
        }

        if (longIndexes != null) {
            for (String index : longIndexes) {
                Object value = ObjectMapper.getFieldValue(index, obj);
                // Long and Integer values are used as they are, and a Date is used as epoch
                // milliseconds. Null and every other type store 0, so LongQuery.equals(0) also
                // matches those beans as well as real zeros.
                long indexValue = 0;
                if (value != null) {
                    if (value instanceof Long) {
                        indexValue = (long) value;
                    } else if (value instanceof Integer) {
                        indexValue = (int) value;
                    } else if (value instanceof Date) {
                        indexValue = ((Date) value).getTime();
                    }
                }
                ((LongIntIndex) riakObject.getIndexes().getIndex(LongIntIndex.named(index))).add(indexValue);
            }
        }

        if (booleanIndexes != null) {
            for (String index : booleanIndexes) {
                Object value = ObjectMapper.getFieldValue(index, obj);
                // Encodes true as 1, false as 0 and null as -1, the same mapping BooleanQuery uses
                // for its lookups. The cast to boolean throws for a field value that is not a
                // Boolean.
                long indexValue = -1l;
                if (value != null) {
                    indexValue = ((boolean) value) ? 1l : 0l;
                }
                ((LongIntIndex) riakObject.getIndexes().getIndex(LongIntIndex.named(index))).add(indexValue);
            }
        }

        if (dateIndexes != null) {
            for (String index : dateIndexes) {
                Object value = ObjectMapper.getFieldValue(index, obj);
                // Date fields are indexed as epoch milliseconds. A null value, or one of a type
                // not listed here, adds no entry at all, so such beans never appear in any
                // DateQuery result.
                if (value != null) {
                    Long indexValue = null;
                    if (value instanceof Date) {
                        indexValue = ((Date) value).getTime();
                    } else if (value instanceof java.sql.Date) {
                        indexValue = ((java.sql.Timestamp) value).getTime();
                    } else if (value instanceof Timestamp) {
                        indexValue = ((java.sql.Timestamp) value).getTime();
                    } else if (value instanceof Long) {
                        indexValue = (Long) value;
                    }
                    if (indexValue != null) {
                        ((LongIntIndex) riakObject.getIndexes().getIndex(LongIntIndex.named(index))).add(indexValue);
                    }
                }
            }
        }

        return riakObject;
    }

    /**
     * Deserializes a Riak Object to the bean type
     *
     * @param riakObject {@code RiakObject} to deserialize
     * @return {@code bean} Deserialized to the class type associated with the namespace
     */
    protected bean deserializeRiakObject(RiakObject riakObject) {
        // Returns null when nothing was fetched, when the object has no value, or when it is a
        // deletion marker. The select methods rely on this to report not-found as null.
        bean value = null;
        if (riakObject != null && riakObject.hasValue() && !riakObject.isDeleted()) {

            // Check documentVersionTransforms has entries and if so, apply any modifier
            if (documentVersionTransforms.size() > 0) {

                // Parse the stored JSON document
                JsonObject jsonObject = gson.fromJson(riakObject.getValue().toString(), JsonObject.class);
                int documentVersion = jsonObject.get(SNAP_VERSION_KEY).getAsInt();
                // Example: with three transforms the current version is 4. A document stored at
                // version 2 runs the transforms at indexes 1 and 2 in that order, and one stored
                // at version 4 runs none. Each transform edits jsonObject in place before Gson
                // maps it to the bean.
                if (documentVersion < documentVersionTransforms.size() + 1) {
                    for (int t = documentVersion - 1; t < documentVersionTransforms.size(); t++) {
                        // Pass document to updater
                        documentVersionTransforms.get(t).modifyDocument(jsonObject);
                    }
                }

                // Deserialise JSON into bean
                value = gson.fromJson(jsonObject, beanClass);
            } else {
                // Just deserialise JSON into bean
                value = gson.fromJson(riakObject.getValue().toString(), beanClass);
            }
        }
        // Null unless one of the two Gson branches ran.
        return value;
    }

    /**
     * Insert a single record, generating an id if a single id field is not set
     *
     * @param obj {@code bean} object to insert
     */
    public void insert(bean obj) throws RiakDbException {
        try {
            // A single null id is replaced by a random UUID written back into the caller's bean,
            // so after insert the bean holds its own key. A compound id needs at least one
            // non-null part, and null parts appear as "null" inside the joined key.
            if (beanIdFields.length == 1) {
                String beanIdFieldName = beanIdFieldNames[0];
                String idValue = (String) ObjectMapper.getFieldValue(beanIdFieldName, obj);
                if (idValue == null) {
                    // Generate GUID and set
                    ObjectMapper.setFieldValue(beanIdFieldName, obj, UUID.randomUUID().toString());
                }
            } else if (beanIdFields.length > 1) {
                boolean someSet = false;
                for (String beanIdFieldName : beanIdFieldNames) {
                    Object idValue = ObjectMapper.getFieldValue(beanIdFieldName, obj);
                    if (idValue != null) {
                        someSet = true;
                    }
                }
                if (!someSet) {
                    throw new RiakDbException("Compond ID means you must set at least one of the id fields.");
                }
            }
        } catch (Exception e) {
            // Reflection failures and the compound-id check both end up wrapped here, before
            // anything is written.
            throw new RiakDbException(e);
        }

        // Storing is the same write as update, so insert replaces any existing value at the same
        // key rather than failing.
        update(obj);
    }

    /**
     * Save a single record
     *
     * @param obj {@code bean} object to update
     */
    public void update(bean obj) throws RiakDbException {
        try {
            // Create a pointer to the bucket/key value with the document id
            Location objectLocation = new Location(namespace, getDocumentId(obj));

            // Convert the POJO to the object to store
            RiakObject riakObject = createRiakObject(obj);

            // Insert value into Riak
            StoreValue storeOp = new StoreValue.Builder(riakObject).withLocation(objectLocation).build();
            // The store runs without a prior fetch, so it creates or replaces the value at the
            // key. The document carries entries only for indexes registered before this call.
            riakConnection.getRiakClient().execute(storeOp);
        } catch (Exception e) {
            throw new RiakDbException(e);
        }
    }

    /**
     * Delete a single record if found
     *
     * @param obj {@code bean} object to delete
     */
    public void delete(bean obj) throws RiakDbException {
        // Only the id fields of obj are read to find the key, and all other properties are
        // ignored.
        try {
            // Create a pointer to the bucket/key value with the document id
            Location location = new Location(namespace, getDocumentId(obj));

            // Create a delete call and execute
            DeleteValue delete = new DeleteValue.Builder(location).build();
            riakConnection.getRiakClient().execute(delete);
        } catch (Exception e) {
            throw new RiakDbException(e);
        }
    }

    /**
     * Delete a single record if found
     *
     * @param ids {@code Object[]} Ids of the record to delete
     */
    public void delete(Object... ids) throws RiakDbException {
        try {
            // Check incoming keys 
            if (ids.length != beanIdFields.length) {
                // The number of ids must equal the number of id fields, so a compound key cannot
                // be deleted from a partial set of values.
                throw new RiakDbException("Incorrect keys for Select(" + String.join(",", beanIdFields) + ")");
            }

            // Join the ids with a . for a compound key
            String id;
            // Builds the same text as getFieldsKey. For example, delete("EU", 42) targets "EU.42",
            // which is what update used for a bean with those two id values.
            if (ids.length == 1) {
                id = ids[0].toString();
            } else {
                StringBuffer idBuffer = new StringBuffer();
                for (Object idObject : ids) {
                    if (idBuffer.length() > 0) {
                        idBuffer.append(".");
                    }
                    idBuffer.append(idObject);
                }
                id = idBuffer.toString();
            }

            // Create a pointer to the bucket/key value with the document id
            Location location = new Location(namespace, id);

            // Create a delete call and execute
            DeleteValue delete = new DeleteValue.Builder(location).build();
            riakConnection.getRiakClient().execute(delete);
        } catch (Exception e) {
            throw new RiakDbException(e);
        }
    }

    /**
     * Fetch the single value with the id passed in
     *
     * @return bean object with the id passed in or null if not found
     */
    public bean select(Object... ids) throws RiakDbException {
        // A call with one String argument resolves to select(String) below rather than to this
        // varargs form. Single non-String ids and compound ids therefore come here.
        try {
            // Check incoming keys 
            if (ids.length != beanIdFields.length) {
                throw new RiakDbException("Incorrect keys for Select(" + String.join(",", beanIdFields) + ")");
            }

            // Join the ids with a . for a compound key
            String id;
            if (ids.length == 1) {
                id = ids[0].toString();
            } else {
                StringBuffer idBuffer = new StringBuffer();
                for (Object idObject : ids) {
                    if (idBuffer.length() > 0) {
                        idBuffer.append(".");
                    }
                    idBuffer.append(idObject);
                }
                id = idBuffer.toString();
            }

            // Create a pointer to the bucket/key value with the document id
            Location location = new Location(namespace, id);

            // Create the Fetch call and execute
            FetchValue fetch = new FetchValue.Builder(location).build();
            FetchValue.Response response = riakConnection.getRiakClient().execute(fetch);
            // deserializeRiakObject turns a missing, empty or deleted result into null, which is
            // how a not-found key reaches the caller.
            RiakObject riakObject = response.getValue(RiakObject.class);

            // Deserialize the found JSON or return null
            return deserializeRiakObject(riakObject);
        } catch (Exception e) {
            throw new RiakDbException(e);
        }
    }

    /**
     * Fetch the single value with the id passed in by the reference bean passed in
     *
     * @return bean object with the id passed in or null if not found
     */
    public bean select(bean referenceBean) throws RiakDbException {
        try {
            // Create a pointer to the bucket/key value with the document id
            Location location = new Location(namespace, getDocumentId(referenceBean));

            // Create a fetch call and execute
            FetchValue fetch = new FetchValue.Builder(location).build();
            FetchValue.Response response = riakConnection.getRiakClient().execute(fetch);
            RiakObject riakObject = response.getValue(RiakObject.class);

            // Deserialize the found JSON or return null
            return deserializeRiakObject(riakObject);
        } catch (Exception e) {
            throw new RiakDbException(e);
        }
    }

    /**
     * Fetch the single bean with the id passed in
     *
     * @param key {@code String} Key of the object to retrieve 
     * @return bean object with the key passed in or null if not found
     */
    public bean select(String key) throws RiakDbException {
        // The key is used as given, without any check against the id field count. The query
        // classes call this with keys returned by index lookups.
        try {
            // Create a pointer to the bucket/key value
            Location location = new Location(namespace, key);

            // Create a fetch call and execute
            FetchValue fetch = new FetchValue.Builder(location).build();
            FetchValue.Response response = riakConnection.getRiakClient().execute(fetch);
            RiakObject riakObject = response.getValue(RiakObject.class);

            // Deserialize the found JSON or return null
            return deserializeRiakObject(riakObject);
        } catch (Exception e) {
            throw new RiakDbException(e);
        }
    }

    private void addCompoundIndexString(String name, String[] fields) {
        // The map is created lazily so that createRiakObject can tell, by its null check, that no
        // compound query was ever prepared.
        if (compoundIndexes == null) {
            compoundIndexes = new HashMap<String, String[]>();
        }
        // A second registration under the same name replaces the field list of the first.
        compoundIndexes.put(name, fields);
    }

    private void addIndexString(String name) {
        if (stringIndexes == null) {
            stringIndexes = new HashSet<String>();
        }
        // Sets ignore a repeated name, so preparing the same query more than once registers its
        // index only once.
        stringIndexes.add(name);
    }

    private void addIndexLong(String name) {
        if (longIndexes == null) {
            longIndexes = new HashSet<String>();
        }
        longIndexes.add(name);
    }

    private void addIndexBoolean(String name) {
        if (booleanIndexes == null) {
            booleanIndexes = new HashSet<String>();
        }
        booleanIndexes.add(name);
    }

    private void addIndexDate(String name) {
        if (dateIndexes == null) {
            dateIndexes = new HashSet<String>();
        }
        dateIndexes.add(name);
    }

    /**
     * Constructing a query registers its index, and createRiakObject writes only registered
     * indexes. Queries must therefore be prepared before beans are stored, or those beans carry no
     * entry for them and never match.
     */
    protected CompoundQuery prepareCompoundQuery(final String name, String[] fields) {
        return new CompoundQuery(name, fields);
    }

    protected StringQuery prepareStringQuery(final String name) {
        return new StringQuery(name);
    }

    protected LongQuery prepareLongQuery(final String name) {
        return new LongQuery(name);
    }

    /**
     * Date and long queries both use Riak integer indexes. The set the name lands in decides which
     * conversion rules createRiakObject applies when writing.
     */
    protected DateQuery prepareDateQuery(final String name) {
        return new DateQuery(name);
    }

    protected BooleanQuery prepareBooleanQuery(final String name) {
        return new BooleanQuery(name);
    }

    /**
     *
     * Query part for chaining queries AND or OR across the relevant queries
     *
     */
    protected class QueryPart {

        /**
         * Keys of matching objects. The set operations below change this set in place and return
         * this, so chained calls apply left to right, each one altering the same set.
         */
        private Set<String> ids;

        QueryPart(Set<String> ids) {
            this.ids = ids;
        }

        public QueryPart and(QueryPart other) {
            // Generate a set to filter out further
            Set<String> missing = new HashSet<String>();
            // Keeps only keys also present in other, for example {a,b,c}.and({b,c,d}) leaves
            // {b,c}. Keys to drop are collected first, because removing from the HashSet while
            // iterating it would throw ConcurrentModificationException. other is left unchanged.
            for (String key : ids) {
                if (!other.ids.contains(key)) {
                    // Mark missing from the current items
                    missing.add(key);
                }
            }
            // Remove all missing from current ids
            ids.removeAll(missing);
            return this;
        }

        public QueryPart or(QueryPart other) {
            // Just add ids that are new to the current IDs
            ids.addAll(other.ids);
            return this;
        }

        public QueryPart not(QueryPart other) {
            // Just remove the items in this list from the main list
            ids.removeAll(other.ids);
            return this;
        }

        public bean asSingle() throws RiakDbException {
            // Get top result
            try {
                // More than one key throws, and that exception is caught below and wrapped again.
                // An empty set returns null, and a single key is fetched through select(String).
                if (ids.size() > 1) {
                    throw new RiakDbException("Expected 1 result for found " + ids.size());
                }
                for (String key : ids) {
                    return select(key);
                }
                // Return not found
                return null;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public List<bean> asList() throws RiakDbException {
            try {
                List<bean> list = new ArrayList<bean>();
                // Each key is fetched with its own request in HashSet iteration order, so the list
                // has no defined order. A key whose object is gone by fetch time adds a null
                // entry.
                for (String key : ids) {
                    list.add(select(key));
                }
                return list;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }
    }

    /**
     *
     * CompoundQuery class allowing querying for a compound index
     *
     */
    protected class CompoundQuery {

        private String name;
        private String[] fields;

        CompoundQuery(final String name, String[] fields) {
            for (int t = 0; t < fields.length; t++) {
                // Capitalises the first letter of each entry in the caller's own array, for
                // example "orderId" becomes "OrderId". The same array is then registered and
                // stored, so the index writer and these lookups share one list of names.
                fields[t] = fields[t].substring(0, 1).toUpperCase() + fields[t].substring(1);
            }

            addCompoundIndexString(name, fields);
            this.name = name;
            this.fields = fields;
        }

        public QueryPart equals(bean value) throws RiakDbException {
            try {
                // Get all Ids
                BinIndexQuery biq = new BinIndexQuery.Builder(namespace, name, getFieldsKey(value, fields)).build();
                BinIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<String>> entries = response.getEntries();
                Set<String> ids = new HashSet<String>();
                for (SecondaryIndexQuery.Response.Entry<String> entry : entries) {
                    // Only keys are kept here; beans are fetched later through QueryPart.
                    ids.add(entry.getRiakObjectLocation().getKeyAsString());
                }
                return new QueryPart(ids);
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public bean readSingle(bean value) throws RiakDbException {
            try {
                BinIndexQuery biq = new BinIndexQuery.Builder(namespace, name, getFieldsKey(value, fields)).build();
                BinIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<String>> entries = response.getEntries();
                // More than one matching entry is an error. None gives null, and exactly one
                // fetches that bean by key.
                if (entries.size() > 1) {
                    throw new RiakDbException("Expected 1 result for key '" + name + "' found " + entries.size());
                }
                for (SecondaryIndexQuery.Response.Entry<String> entry : entries) {
                    return select(entry.getRiakObjectLocation().getKeyAsString());
                }
                return null;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public List<bean> readList(bean value) throws RiakDbException {
            try {
                BinIndexQuery biq = new BinIndexQuery.Builder(namespace, name, getFieldsKey(value, fields)).build();
                BinIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<String>> entries = response.getEntries();
                List<bean> results = new ArrayList<bean>();
                for (SecondaryIndexQuery.Response.Entry<String> entry : entries) {
                    // One fetch per index entry, in the order the index query returned them. A
                    // missing object adds null.
                    results.add(select(entry.getRiakObjectLocation().getKeyAsString()));
                }
                return results;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }
    }

    /**
     *
     * StringQuery class allowing querying for a String type index
     *
     */
    protected class StringQuery {

        private String name;

        StringQuery(final String name) {
            addIndexString(name);
            this.name = name;
        }

        public QueryPart equals(String value) throws RiakDbException {
            try {
                // Get all Ids
                BinIndexQuery biq = new BinIndexQuery.Builder(namespace, name, value).build();
                BinIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<String>> entries = response.getEntries();
                Set<String> ids = new HashSet<String>();
                for (SecondaryIndexQuery.Response.Entry<String> entry : entries) {
                    ids.add(entry.getRiakObjectLocation().getKeyAsString());
                }
                return new QueryPart(ids);
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public bean readSingle(String value) throws RiakDbException {
            try {
                BinIndexQuery biq = new BinIndexQuery.Builder(namespace, name, value).build();
                BinIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<String>> entries = response.getEntries();
                // More than one match throws. A missing match returns null.
                if (entries.size() > 1) {
                    throw new RiakDbException("Expected 1 result for key '" + name + "' found " + entries.size());
                }
                for (SecondaryIndexQuery.Response.Entry<String> entry : entries) {
                    return select(entry.getRiakObjectLocation().getKeyAsString());
                }
                return null;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public List<bean> readList(String value) throws RiakDbException {
            try {
                BinIndexQuery biq = new BinIndexQuery.Builder(namespace, name, value).build();
                BinIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<String>> entries = response.getEntries();
                List<bean> results = new ArrayList<bean>();
                // Each match costs one further fetch by key.
                for (SecondaryIndexQuery.Response.Entry<String> entry : entries) {
                    results.add(select(entry.getRiakObjectLocation().getKeyAsString()));
                }
                return results;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }
    }

    /**
     *
     * LongQuery class allowing querying for a Long type index
     *
     */
    protected class LongQuery {

        private String name;

        LongQuery(final String name) {
            addIndexLong(name);
            this.name = name;
        }

        public QueryPart equals(long value) throws RiakDbException {
            try {
                // Get all Ids
                IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, value).build();
                IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();
                Set<String> ids = new HashSet<String>();
                for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                    ids.add(entry.getRiakObjectLocation().getKeyAsString());
                }
                return new QueryPart(ids);
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public QueryPart between(long fromValue, long toValue) throws RiakDbException {
            try {
                // Get all Ids
                IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, fromValue, toValue).build();
                IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();
                Set<String> ids = new HashSet<String>();
                for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                    ids.add(entry.getRiakObjectLocation().getKeyAsString());
                }
                return new QueryPart(ids);
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public bean readSingle(long value) throws RiakDbException {
            try {
                IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, value).build();
                IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();
                // More than one match throws, and none returns null.
                if (entries.size() > 1) {
                    throw new RiakDbException("Expected 1 result for key '" + name + "' found " + entries.size());
                }
                for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                    return select(entry.getRiakObjectLocation().getKeyAsString());
                }
                return null;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public List<bean> readList(long fromValue, long toValue) throws RiakDbException {
            try {
                // Range form of readList, fetching each matching bean by key.
                IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, fromValue, toValue).build();
                IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();
                List<bean> results = new ArrayList<bean>();
                for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                    results.add(select(entry.getRiakObjectLocation().getKeyAsString()));
                }
                return results;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public List<bean> readList(long value) throws RiakDbException {
            try {
                // Exact-value form, which can return several beans where readSingle would throw.
                IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, value).build();
                IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();
                List<bean> results = new ArrayList<bean>();
                for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                    results.add(select(entry.getRiakObjectLocation().getKeyAsString()));
                }
                return results;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }
    }

    /**
     *
     * DateQuery class allowing querying for a Date (Long) type index
     *
     */
    protected class DateQuery {

        private String name;

        DateQuery(final String name) {
            addIndexDate(name);
            this.name = name;
        }

        public QueryPart equals(java.util.Date date) throws RiakDbException {
            Set<String> ids = new HashSet<String>();
            try {
                // A null date runs no query and yields an empty QueryPart, so null dates cannot be
                // searched for.
                if (date != null) {
                    long value = date.getTime();
                    // Get all Ids
                    IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, value).build();
                    IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                    List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();

                    for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                        ids.add(entry.getRiakObjectLocation().getKeyAsString());
                    }
                }
                return new QueryPart(ids);
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public QueryPart between(java.util.Date fromDate, java.util.Date toDate) throws RiakDbException {
            Set<String> ids = new HashSet<String>();
            try {
                // Either bound may be null. An open start uses 0, the epoch, and an open end uses
                // Long.MAX_VALUE, so between(null, d) covers 0 to d.getTime(), and dates before
                // 1970, with negative milliseconds, fall outside it. Both null runs no query.
                if (fromDate != null || toDate != null) {
                    long fromValue = (fromDate != null) ? fromDate.getTime() : 0l;
                    long toValue = (toDate != null) ? toDate.getTime() : Long.MAX_VALUE;
                    // Get all Ids
                    IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, fromValue, toValue).build();
                    IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);

                    List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();
                    for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                        ids.add(entry.getRiakObjectLocation().getKeyAsString());
                    }
                }
                return new QueryPart(ids);
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public bean readSingle(Date dateValue) throws RiakDbException {
            try {
                // A null date returns null without querying.
                if (dateValue == null) {
                    return null;
                }
                long value = dateValue.getTime();
                IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, value).build();
                IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();
                if (entries.size() > 1) {
                    throw new RiakDbException("Expected 1 result for key '" + name + "' found " + entries.size());
                }
                for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                    return select(entry.getRiakObjectLocation().getKeyAsString());
                }
                return null;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public List<bean> readList(Date fromDate, Date toDate) throws RiakDbException {
            try {
                List<bean> results = new ArrayList<bean>();
                // Uses the same open-bound rules as between, but fetches the beans. Both bounds
                // null gives an empty list.
                if (fromDate != null || toDate != null) {
                    long fromValue = (fromDate != null) ? fromDate.getTime() : 0l;
                    long toValue = (toDate != null) ? toDate.getTime() : Long.MAX_VALUE;

                    IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, fromValue, toValue).build();
                    IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                    List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();

                    for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                        results.add(select(entry.getRiakObjectLocation().getKeyAsString()));
                    }
                }
                return results;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public List<bean> readList(Date dateValue) throws RiakDbException {
            try {
                List<bean> results = new ArrayList<bean>();
                // A null date gives an empty list without querying.
                if (dateValue != null) {
                    long value = dateValue.getTime();
                    IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, value).build();
                    IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                    List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();

                    for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                        results.add(select(entry.getRiakObjectLocation().getKeyAsString()));
                    }
                }
                return results;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }
    }

    /**
     *
     * BooleanQuery class allowing querying for a boolean type index
     *
     */
    protected class BooleanQuery {

        private String name;

        BooleanQuery(final String name) {
            addIndexBoolean(name);
            this.name = name;
        }

        public QueryPart equals(java.lang.Boolean value) throws RiakDbException {
            try {
                // Uses the same encoding as createRiakObject, true 1, false 0 and null -1, so
                // equals(null) finds beans whose flag was unset.
                long v = -1l;
                if (value != null) {
                    v = value ? 1l : 0l;
                }
                // Get all Ids
                IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, v).build();
                IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();
                Set<String> ids = new HashSet<String>();
                for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                    ids.add(entry.getRiakObjectLocation().getKeyAsString());
                }
                return new QueryPart(ids);
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public bean readSingle(Boolean value) throws RiakDbException {
            try {
                // Same encoding as equals. More than one match throws, and none returns null.
                long v = -1l;
                if (value != null) {
                    v = value ? 1l : 0l;
                }
                IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, v).build();
                IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);
                List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();
                if (entries.size() > 1) {
                    throw new RiakDbException("Expected 1 result for key '" + name + "' found " + entries.size());
                }
                for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                    return select(entry.getRiakObjectLocation().getKeyAsString());
                }
                return null;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }

        public List<bean> readList(Boolean value) throws RiakDbException {
            try {
                // Same encoding as equals. Each match is fetched separately by key.
                long v = -1l;
                if (value != null) {
                    v = value ? 1l : 0l;
                }
                IntIndexQuery biq = new IntIndexQuery.Builder(namespace, name, v).build();
                IntIndexQuery.Response response = riakConnection.getRiakClient().execute(biq);

                List<SecondaryIndexQuery.Response.Entry<Long>> entries = response.getEntries();
                List<bean> results = new ArrayList<bean>();
                for (SecondaryIndexQuery.Response.Entry<Long> entry : entries) {
                    results.add(select(entry.getRiakObjectLocation().getKeyAsString()));
                }
                return results;
            } catch (Exception e) {
                throw new RiakDbException(e);
            }
        }
    }
}
