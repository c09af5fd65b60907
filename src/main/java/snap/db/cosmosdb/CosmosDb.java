/*
 * Maps serializable beans to documents in one Cosmos DB collection per bean type, named after the
 * bean's lower-cased simple class name. The subclass's initFields supplies the id fields and
 * optional partition keys; the base constructor then builds the partition key definition and
 * registers a by-id query. Once per connection and subclass, it also creates the collection and
 * loads initial data. Writes turn a bean into a Document stamped with a version and, where needed,
 * a joined partition value; reads run the registered version transforms before Gson rebuilds the
 * bean. Named queries are kept as templates, and getQuery copies them so each use carries its own
 * parameters and shares the template's optional cache.
 */
package snap.db.cosmosdb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.microsoft.azure.documentdb.ConflictResolutionPolicy;
import com.microsoft.azure.documentdb.Document;
import com.microsoft.azure.documentdb.DocumentClientException;
import com.microsoft.azure.documentdb.FeedOptions;
import com.microsoft.azure.documentdb.FeedResponse;
import com.microsoft.azure.documentdb.IndexingPolicy;
import com.microsoft.azure.documentdb.PartitionKey;
import com.microsoft.azure.documentdb.PartitionKeyDefinition;
import com.microsoft.azure.documentdb.RequestOptions;
import com.microsoft.azure.documentdb.SqlParameter;
import com.microsoft.azure.documentdb.SqlParameterCollection;
import com.microsoft.azure.documentdb.SqlQuerySpec;
import com.microsoft.azure.documentdb.UniqueKeyPolicy;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import snap.bean.ObjectMapper;
import snap.cache.Cache;
import snap.cache.CacheManager;
import snap.db.JsonBigDecimalDeserializer;
import snap.db.JsonBigDecimalSerializer;
import snap.db.JsonDateDeserializer;
import snap.db.JsonDateSerializer;

public abstract class CosmosDb<bean extends Serializable> {
	/**
	 * Shared by all instances; the Date and BigDecimal adapters fix how those types are written to
	 * and read from document JSON, so every bean read and write goes through the same conversions.
	 */
	private static Gson gson = new GsonBuilder().
			registerTypeAdapter(Date.class,  new JsonDateSerializer()).
			registerTypeAdapter(Date.class,  new JsonDateDeserializer()).
			registerTypeAdapter(BigDecimal.class,  new JsonBigDecimalSerializer()).
			registerTypeAdapter(BigDecimal.class,  new JsonBigDecimalDeserializer()).
			create();
	/**
	 * Registration name of the built-in query that finds a document by id across partitions; the
	 * constructor registers it, so createQuery rejects a subclass query with this name.
	 */
	private final static String SELECT_BY_ID = "___SELECT_BY_ID___";
	/**
	 * Document property holding the joined partition value when more than one partition key path
	 * is configured; the collection's partition key definition then points at this property
	 * instead of a bean field.
	 */
	private final static String SNAP_PARTITION_KEY ="_snappartition";
	/**
	 * Document property recording the schema version a document was written with, equal to the
	 * number of version transforms plus one.
	 */
	private final static String SNAP_VERSION_KEY ="_snapversion";
	
	/**
	 * Simple asks the cache manager for an invalidation cache named after the query text; None
	 * queries go straight to the database.
	 */
	public enum CacheStrategy {
		None,
		Simple
	}
	
	/**
	 * Per connection, the subclass types whose collection has already been created or checked, so
	 * later constructions skip createTable.
	 */
	private static final Map<CosmosConnection,Set<Class<? extends CosmosDb<?>>>> documentsBuilt = new ConcurrentHashMap<>();
	/**
	 * Version transforms per subclass, built once by createDocumentVersionTransforms and shared by
	 * every instance of that subclass.
	 */
	private static final Map<Class<? extends CosmosDb<?>>,List<DocumentVersionTransform>> documentsVersioningMap = new ConcurrentHashMap<>();
	private CosmosConnection cosmosConnection;
	private Class<bean> beanClass;
	private bean beanObject;
	private String collectionName;
	private String baseId;
	private String docsId;
	/**
	 * Id property names from initFields with the first letter lower-cased; used as the JSON
	 * property names in the document. Null when initFields returns null.
	 */
	private String[] beanIdFields =null;
	/**
	 * Id field names exactly as written in the initFields CSV; these are the names passed to
	 * ObjectMapper.
	 */
	private String[] beanIdFieldNames =null;
	private UniqueKeyPolicy uniqueKeyPolicy = new UniqueKeyPolicy();	
	private ConflictResolutionPolicy conflictResolutionPolicy;
	private Integer defaultTimeToLive = null;
	private IndexingPolicy indexingPolicy;
	private PartitionKeyDefinition partitionKeyDefinition;
	/**
	 * Paths added through addPartitionKey; the constructor falls back to just id when none were
	 * added before it reads the list.
	 */
	private List<String> partitionKeyPaths = new ArrayList<>();
	private CacheManager cacheManager;
	/**
	 * This instance's reference to the shared transform list for its subclass; the transform at
	 * index t upgrades a document from version t+1 to version t+2.
	 */
	private List<DocumentVersionTransform> documentVersionTransforms;
	
	protected CosmosDb(CosmosConnection cosmosConnection,Class<bean> beanClass) throws CosmosDbException{
		this(cosmosConnection,null,beanClass);
	}
		
	protected CosmosDb(CosmosConnection cosmosConnection,CacheManager cacheManager, Class<bean> beanClass) throws CosmosDbException{
		this.cosmosConnection  = cosmosConnection;
		this.cacheManager  = cacheManager;
		this.beanClass = beanClass;
		
		//Add any version translators
		documentVersionTransforms = documentsVersioningMap.get(this.getClass());
		if(documentVersionTransforms==null){
			synchronized (documentsVersioningMap) {
				if(!documentsVersioningMap.containsKey(this.getClass())){
					documentVersionTransforms = createDocumentVersionTransforms();
					documentsVersioningMap.put((Class<? extends CosmosDb<?>>) this.getClass(), documentVersionTransforms);	
				}else{
					documentVersionTransforms = documentsVersioningMap.get(this.getClass());
				}
			}
		}
		
		// initFields runs before the partition key setup below, so a subclass must call
		// addPartitionKey from it for its keys to reach the definition; because it is called from
		// the base constructor, subclass field initializers have not run yet.
		String beanIdDescription = initFields();
		// beanIdDescription is CSV of the fields of the collection the id consists of
		if(beanIdDescription!=null){
			//The description of the key fields are given in a CSV String
			beanIdFieldNames = beanIdDescription.split(",");
			beanIdFields = new String[beanIdFieldNames.length]; 
			// The corresponding attribute names in the bean are stored in beanIdFields
			for(int t =0; t< beanIdFields.length;t++){
				// Example: a CSV of "UserId,Code" gives beanIdFieldNames [UserId, Code] and
				// beanIdFields [userId, code].
				beanIdFields[t]= beanIdFieldNames[t].substring(0, 1).toLowerCase()+beanIdFieldNames[t].substring(1);
			}
		}
		//Some sanity checks
		try {
			// A throwaway instance shows the bean has an accessible no-argument constructor, which
			// select(String) also needs, and lets a single id field be checked to be a String.
			beanObject = beanClass.newInstance();
			if(beanIdFields!=null && beanIdFields.length==1){
				for(String beanIdFieldName : beanIdFieldNames){					
					Class<?> fieldType = ObjectMapper.getFieldType(beanIdFieldName, beanObject);
					if(!String.class.equals(fieldType)){
						throw new CosmosDbException("Bean type '"+beanClass.getName()+"' does not have a String id Property '"+beanIdFieldName+"'. Cosmos requires such a field in every bean");
					}
				}
			}
			
		} catch (InstantiationException e) {
			throw new CosmosDbException(e);
		} catch (IllegalAccessException e) {
			throw new CosmosDbException(e);
		}
		
		// For a bean class named Order the collection is "order", baseId is the db link plus
		// /colls/order, and document links are docsId followed by the document id.
		collectionName = beanClass.getSimpleName().toLowerCase();
		baseId = cosmosConnection.getDbBaseLink()+"/colls/"+collectionName;
		docsId = baseId+"/docs/";
		
		if(partitionKeyPaths.size()==0){
			addPartitionKey("id");
		}
		List<String> partitionPaths = new ArrayList<>();
		// With several keys the collection partitions on the synthetic property that
		// serializeDocument fills; with one key it partitions on that path directly.
		if(partitionKeyPaths.size()>1){
			partitionPaths.add("/"+SNAP_PARTITION_KEY);
		}else{
			partitionPaths.add("/"+partitionKeyPaths.get(0));
		}
		partitionKeyDefinition = new PartitionKeyDefinition();
		partitionKeyDefinition.setPaths(partitionPaths);
		
		// With no cache manager, createQuery downgrades this Simple strategy to None.
		createQuery(CacheStrategy.Simple,SELECT_BY_ID, "select * from "+collectionName+" where "+collectionName+".id = @id");
		
		// Same double-checked pattern, locking on the subclass type so two instances of one
		// subclass cannot both run createTable; loadInitialData runs only when createTable returns
		// true.
		if(!hasDocumentBeenBuilt()){
			synchronized(this.getClass()){
				if(!hasDocumentBeenBuilt()){
					if(cosmosConnection.createTable(collectionName, uniqueKeyPolicy, conflictResolutionPolicy, defaultTimeToLive, indexingPolicy, partitionKeyDefinition)){
						loadInitialData();
					}
					documentHasBeenBuilt();
				}
			}
		}		
	}

	
	/**
	 * Creates the connection's set on first use so documentHasBeenBuilt can add to it, then
	 * reports whether this subclass is already in it.
	 */
	private boolean hasDocumentBeenBuilt(){
		Set<Class<? extends CosmosDb<?>>> builtSet = documentsBuilt.get(cosmosConnection);
		if(builtSet==null){
			synchronized (documentsBuilt) {
				if(!documentsBuilt.containsKey(cosmosConnection)){
					builtSet = ConcurrentHashMap.newKeySet();
					documentsBuilt.put(cosmosConnection, builtSet);
				}else{
					builtSet = documentsBuilt.get(cosmosConnection);
				}
			}
		}
		return builtSet.contains(this.getClass());			
	}
	
	private void documentHasBeenBuilt(){
		Set<Class<? extends CosmosDb<?>>> builtSet = documentsBuilt.get(cosmosConnection);		
		builtSet.add((Class<? extends CosmosDb<?>>) this.getClass());			
	}

	
	/**
	 * Must be called before the constructor reads partitionKeyPaths, in practice from initFields;
	 * a path is a lower-camel bean property name, or "id" for the document id.
	 */
	protected void addPartitionKey(String path){
		partitionKeyPaths.add(path);
	}
	
	/**
	 * Needs initFields to have returned a CSV. A single id field gives its value as text; compound
	 * ids join the values with underscores, e.g. UserId="u1" and Code=7 give "u1_7".
	 */
	private String getDocumentId(bean obj){
		if(beanIdFields.length==1){
			String beanIdFieldName = beanIdFieldNames[0];
			return ""+ObjectMapper.getFieldValue(beanIdFieldName, obj);
		}
		StringBuffer sb= new StringBuffer();
		for(String beanIdFieldName : beanIdFieldNames){
			if(sb.length()>0){
				sb.append("_");
			}
			sb.append(ObjectMapper.getFieldValue(beanIdFieldName, obj));
		}
		return sb.toString();
	}
	
	/**
	 * With one path the value is the document id for "id", otherwise the bean property named by
	 * the path with its first letter upper-cased (region becomes Region). With several paths the
	 * values are joined with slashes in the order added, e.g. paths [region, id] with Region="eu"
	 * and id "u1_7" give "eu/u1_7".
	 */
	protected Object getPartitionKeyValue(bean obj){
		if(partitionKeyPaths.size()==1){
			List<Object> paths = new ArrayList<>();
			for(String path:partitionKeyPaths){
				if("id".equals(path)){
					return getDocumentId(obj);					
				}
				return ObjectMapper.getFieldValue(path.substring(0, 1).toUpperCase()+path.substring(1), obj);
			}
			return PartitionKey.FromJsonString(gson.toJson(paths));
		}
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for(String path:partitionKeyPaths){
			if(first){
				first = false;
			}else{
				sb.append("/");
			}
			if("id".equals(path)){
				sb.append(""+getDocumentId(obj));
				continue;
			}
			sb.append(""+ObjectMapper.getFieldValue(path.substring(0, 1).toUpperCase()+path.substring(1), obj));
		}
		return sb.toString();
	}

	
	/**
	 * Wraps the partition value in a one-element JSON array for PartitionKey.FromJsonString, e.g.
	 * ["eu/u1_7"].
	 */
	protected PartitionKey getDocumentPartitionKey(bean obj) throws CosmosDbException{		
		List<Object> paths = new ArrayList<>();
		paths.add(getPartitionKeyValue(obj));
		return PartitionKey.FromJsonString(gson.toJson(paths));
		
	}
	
	/**
	 * A missing single String id is filled with a random UUID on the caller's own bean, so the
	 * bean carries the new id afterwards; compound ids are never generated, and every part must
	 * already be set.
	 */
	public void insert(bean obj) throws CosmosDbException{
		try {
			//create an id if one has not be assigned.
			if(beanIdFields.length==1){
				String beanIdFieldName = beanIdFieldNames[0];
				String idValue= (String)ObjectMapper.getFieldValue(beanIdFieldName, obj);
				if(idValue==null){
					ObjectMapper.setFieldValue(beanIdFieldName, obj, UUID.randomUUID().toString()); 
				}
			}else if(beanIdFields.length>1){
				for(String beanIdFieldName : beanIdFieldNames){
					Object idValue= ObjectMapper.getFieldValue(beanIdFieldName, obj);
					if(idValue==null){
						throw new CosmosDbException("Compond ID means you must set all the fields '"+beanIdFieldName+"' was not set.");
					}
				}
			}		
			cosmosConnection.getDocumentClient().createDocument(baseId, serializeDocument(obj), new RequestOptions(), true);
		} catch (DocumentClientException e) {
			throw new CosmosDbException(e);
		}		
	}

	/**
	 * Replaces the document whose link is built from the bean's id with a freshly serialized copy
	 * stamped with the current version.
	 */
	public void update(bean obj) throws CosmosDbException{	
		try {
			cosmosConnection.getDocumentClient().replaceDocument(docsId+getDocumentId(obj),serializeDocument(obj),null);
		} catch (DocumentClientException e) {
			throw new CosmosDbException(e);
		}
	}
	/**
	 * The partition key from the bean's fields is set on the request so the delete is routed to
	 * the document's partition.
	 */
	public void delete(bean obj) throws CosmosDbException{
		try {
			RequestOptions requestOptions = new RequestOptions();
			requestOptions.setPartitionKey(getDocumentPartitionKey(obj));
			cosmosConnection.getDocumentClient().deleteDocument(docsId+getDocumentId(obj),requestOptions);
		} catch (DocumentClientException e) {
			throw new CosmosDbException(e);
		}
		
	}
	/**
	 * Reads the bean first so its partition key can be computed; a missing id fails in select
	 * before any delete is sent.
	 */
	public void delete(String id) throws CosmosDbException{
		delete(select(id));
	}
	
	/**
	 * When the partition key is just the id, a bean holding only the id gives both the document
	 * link and the partition key, so a direct read is used.
	 */
	public bean select(String id) throws CosmosDbException{		
		if(partitionKeyPaths.size()>1 || !"id".equals(partitionKeyPaths.get(0))){
			// The id alone does not give the partition key, so look for the id in every partition
			for(Document document : getQuery(SELECT_BY_ID).addParam("@id", id).readDocuments().getQueryIterable()){
				// Only the first matching document is returned.
				return deserializeFromDocument(document);
			}
			throw new CosmosDbException("No document with id '"+id+"'");
		}
		bean referenceBean = null;
		try {
			referenceBean = beanClass.newInstance();
			String beanIdFieldName = beanIdFieldNames[0];
			ObjectMapper.setFieldValue(beanIdFieldName, referenceBean, id); 
		} catch (IllegalAccessException | InstantiationException e) {
			throw new CosmosDbException(e);
		}		
		return select(referenceBean);
	}
	/**
	 * The link and partition key are both computed from the reference bean, so it needs its id
	 * fields and any partition key fields set.
	 */
	public bean select(bean referenceBean) throws CosmosDbException{
		RequestOptions requestOptions = new RequestOptions();
		requestOptions.setPartitionKey(getDocumentPartitionKey(referenceBean));
		try {
			return deserializeFromDocument(cosmosConnection.getDocumentClient().readDocument(docsId+getDocumentId(referenceBean), requestOptions).getResource());
		} catch (DocumentClientException e) {
			throw new CosmosDbException(e);
		}
	}
	
		
	/**
	 * A document without the version property counts as version 1, so every transform is applied
	 * to it.
	 */
	private int getDocumentVersion(Document document){
		if(document.has(SNAP_VERSION_KEY)){
			return document.getInt(SNAP_VERSION_KEY);
		}		
		return 1; // If there is no _SNAP_VERSION it is version 1
	}
	
	/**
	 * Same upgrade and id restoration as the bean-typed overload, but it reads the transforms from
	 * the shared map for this subclass and lets Gson build any requested type.
	 */
	public <type> type deserializeFromDocument(Document document, Class<type> ofType){
		type value= null;
		if(document!=null){
			//Modify the Document for version difference, i.e. field names changes.
			if(documentsVersioningMap.containsKey(getClass()) && documentsVersioningMap.get(getClass()).size()>0){				
				int documentVersion = getDocumentVersion(document);
				List<DocumentVersionTransform> documentVersionTransforms = documentsVersioningMap.get(getClass());				
				// With 2 transforms the current version is 3: a version 1 document gets transforms
				// 0 and 1, a version 2 document only transform 1, and a version 3 document none.
				if(documentVersion< (documentsVersioningMap.get(getClass()).size()+1)){
					// The document version is older than the most recent version
					for(int t = (documentVersion-1);t<documentVersionTransforms.size();t++){
						documentVersionTransforms.get(t).modifyDocument(document);
					}
				}
			}
			// serializeDocument moved a single id into the document's own id, so it is copied back
			// under the bean's property name before Gson reads it.
			if(beanIdFields!=null && beanIdFields.length==1){
				document.set(beanIdFields[0],document.getId());				
			}
			value = gson.fromJson(document.toJson(), ofType);
		}
		return value;
	}
	public bean deserializeFromDocument(Document document){
		bean value= null;
		if(document!=null){
			//Modify the Document for version difference, i.e. field names changes.			
			if(documentVersionTransforms.size()>0){				
				int documentVersion = getDocumentVersion(document);
				// Transforms change the Document in place, so the caller's Document is upgraded
				// too.
				if(documentVersion< (documentVersionTransforms.size()+1)){
					// The document version is older than the most recent version
					for(int t = (documentVersion-1);t<documentVersionTransforms.size();t++){
						documentVersionTransforms.get(t).modifyDocument(document);
					}
				}
			}
			if(beanIdFields!=null && beanIdFields.length==1){
				document.set(beanIdFields[0],document.getId());								
			}
			// Gson fills the bean from the upgraded JSON and skips properties the bean lacks, such
			// as the version stamp.
			value = gson.fromJson(document.toJson(), beanClass);
		}
		return value;
	}
	
	/**
	 * Stamps the current version and adds the joined partition value when several keys are used.
	 * It then sets the document id: the joined compound id, or a single id field's value, which is
	 * removed from the properties so it is stored only as the document id.
	 */
	public Document serializeDocument(bean value){
		Document document = new Document(gson.toJson(value));
		document.set(SNAP_VERSION_KEY, (documentVersionTransforms.size()+1));
		if(partitionKeyPaths.size()>1){
			document.set(SNAP_PARTITION_KEY,  getPartitionKeyValue(value));
		}		
		if(beanIdFields!=null){
			if(beanIdFields.length>1){
				document.setId(getDocumentId(value));
			}else{
				document.setId(document.getString(beanIdFields[0]));
				document.remove(beanIdFields[0]);
			}
		}
		return document;
	}
	
	/**
	 * Named query templates registered by this instance; getQuery hands out copies, so the
	 * templates keep their original text and carry no parameters.
	 */
	private Map<String,CosmosQuery> queries = new HashMap<>();
	
	protected void createQuery( String queryName, String queryString) throws CosmosDbException{
		createQuery(CacheStrategy.None,queryName,queryString);
	}
	
	/**
	 * Names must be unique per instance; a duplicate throws instead of replacing the earlier
	 * template.
	 */
	protected void createQuery(CacheStrategy cacheStrategy, String queryName, String queryString) throws CosmosDbException{
		if(queries.containsKey(queryName)){
			throw new CosmosDbException("Attempt to add a query with the same name. '"+queryName+"'");
		}
		// Without a cache manager no query is cached
		queries.put(queryName,new CosmosQuery(cacheManager==null?CacheStrategy.None:cacheStrategy,queryString));
	}
	/**
	 * Returns a fresh CosmosQuery sharing the template's text and cache, so parameters and field
	 * substitutions on it do not reach the template or other callers.
	 */
	protected CosmosQuery getQuery(String queryName) throws CosmosDbException{
		if(!queries.containsKey(queryName)){
			throw new CosmosDbException("Attempt to use a query that was not added. '"+queryName+"'");
		}
		return queries.get(queryName).newCosmosQuery();
	}
	
	/**
	 * Hook run when createTable returns true, at most once per connection and subclass; does
	 * nothing by default.
	 */
	protected void loadInitialData() throws CosmosDbException{}
	/**
	 * Returns the CSV of id field names for the bean, or null for none; called from the base
	 * constructor before the id and partition setup.
	 */
	protected abstract String initFields() throws CosmosDbException;
	
	/**
	 * Transforms must be in version order; this is called once per subclass, the first time one is
	 * constructed, and the list is then shared.
	 */
	protected List<DocumentVersionTransform> createDocumentVersionTransforms() throws CosmosDbException{
		return new ArrayList<>();
	}
	
	/**
	 * A named query with its own parameters, optional partition key and the template's cache;
	 * setters return this for chaining.
	 */
	public class CosmosQuery {
		private String queryText;
		private Cache<Serializable> queryCache;
		private Map<String,Object> params = new HashMap<>(); 
		/**
		 * Null means the query runs across all partitions.
		 */
		private PartitionKey partitionKey = null;
		
		private CosmosQuery(CacheStrategy cacheStrategy,String queryText){
			this.queryText= queryText;
			switch(cacheStrategy){
			case Simple:
				// Copies made by newCosmosQuery reuse this cache through the second constructor,
				// so all uses of one template share cached results.
				queryCache = cacheManager.createInvalidationCache(queryText);
				break;
			default:					
			}
		}

		private CosmosQuery(Cache<Serializable> queryCache,String queryText){			
			this.queryCache = queryCache;
			this.queryText= queryText;
		}

		public PartitionKey getPartitionKey() {
			return partitionKey;
		}

		public CosmosQuery setPartitionKey(PartitionKey partitionKey) {
			this.partitionKey = partitionKey;
			return this;
		}
		
		/**
		 * Scopes the query to the partition of the given bean, computed the same way writes
		 * compute it.
		 */
		public CosmosQuery setPartitionBean(bean value) throws CosmosDbException{
			return setPartitionKey(getDocumentPartitionKey(value));		
		}

		private CosmosQuery newCosmosQuery(){
			return new CosmosQuery(queryCache,queryText);
		}
		/**
		 * Replaces every occurrence of field in the query text with value exactly as given, with
		 * no quoting.
		 */
		public CosmosQuery addFieldParam(String field,String value){
			queryText = queryText.replace(field, value);
			return this;
		}
		
		/**
		 * Builds a comma-separated list that replaces field; Strings are quoted and other values
		 * use toString, e.g. ["a", 3] gives "a",3.
		 */
		public CosmosQuery addFieldParam(String field,List<?> values){
			StringBuilder stringBuilder = new StringBuilder();
			for(Object o: values){
				if(stringBuilder.length()>0){
					stringBuilder.append(",");
				}
				if(o instanceof String){
					stringBuilder.append("\"");
					// Escape backslashes and quotes so the value stays inside the string literal
					stringBuilder.append(((String)o).replace("\\", "\\\\").replace("\"", "\\\""));
					stringBuilder.append("\"");
				}else{
					stringBuilder.append(o);	
				}
			}
			queryText = queryText.replace(field, stringBuilder.toString());
			return this;
		}
		/**
		 * Same as the List overload; the order follows the Set's iteration order.
		 */
		public CosmosQuery addFieldParam(String field,Set<?> values){
			StringBuilder stringBuilder = new StringBuilder();
			for(Object o: values){
				if(stringBuilder.length()>0){
					stringBuilder.append(",");
				}
				if(o instanceof String){
					stringBuilder.append("\"");
					// Escape backslashes and quotes so the value stays inside the string literal
					stringBuilder.append(((String)o).replace("\\", "\\\\").replace("\"", "\\\""));
					stringBuilder.append("\"");
				}else{
					stringBuilder.append(o);	
				}
			}
			queryText = queryText.replace(field, stringBuilder.toString());
			return this;
		}
		
		/**
		 * Enum values are sent as their name, the form Gson writes enums in by default.
		 */
		public CosmosQuery addParam(String name,Object value){
			if(value.getClass().isEnum()){
				params.put(name,((Enum<?>)value).name());	
			}else{
				params.put(name,value);	
			}			
			return this;
		}
		
		/**
		 * With no parameters the parameter collection is left null.
		 */
		private SqlQuerySpec getSqlQuerySpec(){
			SqlParameterCollection sqlParameterCollection = null;
			if(params.size()>0){
				sqlParameterCollection = new SqlParameterCollection();
				for(Entry<String, Object> param : params.entrySet()){
					sqlParameterCollection.add(new SqlParameter(param.getKey(),param.getValue()));
				}
			}
			return new SqlQuerySpec(queryText,sqlParameterCollection);
		}
		private String getCacheKey(){
			StringBuffer sb = new StringBuffer();
			sb.append(queryText);
			for(Entry<String, Object> param : params.entrySet()){
				sb.append("/");sb.append(""+param.getValue());
			}
			return sb.toString();
		}
		
		private FeedOptions getFeedOptions(){
			FeedOptions feedOptions = new FeedOptions();
			if(partitionKey==null){
				feedOptions.setEnableCrossPartitionQuery(true);
			}else{
				feedOptions.setPartitionKey(partitionKey);	
			}
			return feedOptions;
		}
		
		/**
		 * Checks the cache first when the query has one; on a miss it runs the query, deserializes
		 * each document to ofClass and stores the list under the same key.
		 */
		public <type> List<type> readList(Class<type> ofClass) throws CosmosDbException{
			String cacheKey = null;
			@SuppressWarnings("unchecked")
			ArrayList<type> results=null;
			//Check Query cache for results
			if(queryCache!=null){
				cacheKey = getCacheKey();
				results=(ArrayList<type>)queryCache.getItem(cacheKey);
			}			
			if(results==null){
				// Get SQL query to execute
				SqlQuerySpec sqlQuerySpec = getSqlQuerySpec();
				FeedResponse<Document> queryResults = cosmosConnection.getDocumentClient().queryDocuments(baseId, sqlQuerySpec, getFeedOptions());
				results=new ArrayList<>();
				for (Document document:queryResults.getQueryIterable()) {
					results.add(deserializeFromDocument(document,ofClass));					
				}
				//Place results in query cache
				if(queryCache!=null){
					queryCache.placeItem(cacheKey, results);
				}
			}			
			return results;
		}
		/**
		 * Bean-typed twin of readList(Class), using this instance's transform list.
		 */
		public List<bean> readList() throws CosmosDbException{
			String cacheKey = null;
			@SuppressWarnings("unchecked")
			ArrayList<bean> results=null;
			//Check Query cache for results
			if(queryCache!=null){
				cacheKey = getCacheKey();
				results=(ArrayList<bean>)queryCache.getItem(cacheKey);
			}			
			if(results==null){
				// Get SQL query to execute
				SqlQuerySpec sqlQuerySpec = getSqlQuerySpec();
				FeedResponse<Document> queryResults = cosmosConnection.getDocumentClient().queryDocuments(baseId, sqlQuerySpec, getFeedOptions());
				results=new ArrayList<>();
				for (Document document:queryResults.getQueryIterable()) {
					results.add(deserializeFromDocument(document));					
				}
				//Place results in query cache
				if(queryCache!=null){
					queryCache.placeItem(cacheKey, results);
				}
			}			
			return results;
		}
		/**
		 * Returns raw documents with no caching, version upgrade or id restoration.
		 */
		public FeedResponse<Document> readDocuments() throws CosmosDbException{
			SqlQuerySpec sqlQuerySpec = getSqlQuerySpec();
			return cosmosConnection.getDocumentClient().queryDocuments(baseId, sqlQuerySpec, getFeedOptions());
		}
		
		/**
		 * Returns null for no result and throws for more than one; caching follows readList.
		 */
		public <type> type readSingle(Class<type> ofType) throws CosmosDbException{
			List<type> results = readList(ofType);
			if(results.size()>1){
				throw new CosmosDbException("Query'"+queryText+"' was expected to have one results but more were found.");
			}
			return results.size()==0?null:results.get(0);
		}
		public bean readSingle() throws CosmosDbException{
			List<bean> results = readList();
			if(results.size()>1){
				throw new CosmosDbException("Query'"+queryText+"' was expected to have one results but more were found.");
			}
			return results.size()==0?null:results.get(0);
		}
		
		/**
		 * For aggregate queries: the single value becomes an Integer, with a Double truncated,
		 * e.g. 2.7 gives 2; no value gives null and more than one throws.
		 */
		public Integer readInteger() throws CosmosDbException{
			SqlQuerySpec sqlQuerySpec = getSqlQuerySpec();
			List<Object> queryResults = cosmosConnection.getDocumentClient().queryAggregateValues(baseId, sqlQuerySpec, getFeedOptions());
			if(queryResults.size()==1){
				Object o= queryResults.get(0);
				if(o instanceof Long){
					return ((Long)o).intValue();
				}else if(o instanceof Double){
					return ((Double)o).intValue();
				}else if(o instanceof Integer){
					return (Integer)o;
				}else{
					throw new CosmosDbException("Expecting value that could be converted to int found '"+o.getClass()+"'");
				}				
			}else if(queryResults.size()>1){
				throw new CosmosDbException("Expecting <=1 result got "+queryResults.size());
			}else {
				return null;
			}
		}
		
		/**
		 * Reads one field from the only returned document; no document gives null and a second one
		 * throws. readLong, readString and readDouble follow the same rule.
		 */
		public Integer readInteger(String fieldName) throws CosmosDbException{
			SqlQuerySpec sqlQuerySpec = getSqlQuerySpec();
			FeedResponse<Document> queryResults = cosmosConnection.getDocumentClient().queryDocuments(baseId, sqlQuerySpec, getFeedOptions());
			Integer answer=null;
			boolean first = true;
			for (Document document:queryResults.getQueryIterable()) {
				if(first){
					answer = document.getInt(fieldName);
					first = false;
				}else{
					throw new CosmosDbException("Query'"+queryText+"' was expected to have one results but more were found.");
				}
			}
			return answer;
		}
		public Long readLong(String fieldName) throws CosmosDbException{
			SqlQuerySpec sqlQuerySpec = getSqlQuerySpec();
			FeedResponse<Document> queryResults = cosmosConnection.getDocumentClient().queryDocuments(baseId, sqlQuerySpec, getFeedOptions());
			Long answer=null;
			boolean first = true;
			for (Document document:queryResults.getQueryIterable()) {
				if(first){
					answer = document.getLong(fieldName);
					first = false;
				}else{
					throw new CosmosDbException("Query'"+queryText+"' was expected to have one results but more were found.");
				}
			}
			return answer;
		}
		public String readString(String fieldName) throws CosmosDbException{
			SqlQuerySpec sqlQuerySpec = getSqlQuerySpec();
			FeedResponse<Document> queryResults = cosmosConnection.getDocumentClient().queryDocuments(baseId, sqlQuerySpec, getFeedOptions());
			String answer=null;
			boolean first = true;
			for (Document document:queryResults.getQueryIterable()) {
				if(first){
					answer = document.getString(fieldName);
					first = false;
				}else{
					throw new CosmosDbException("Query'"+queryText+"' was expected to have one results but more were found.");
				}
			}
			return answer;
		}
		public Double readDouble(String fieldName) throws CosmosDbException{
			SqlQuerySpec sqlQuerySpec = getSqlQuerySpec();
			FeedResponse<Document> queryResults = cosmosConnection.getDocumentClient().queryDocuments(baseId, sqlQuerySpec, getFeedOptions());
			Double answer=null;
			boolean first = true;
			for (Document document:queryResults.getQueryIterable()) {
				if(first){
					answer = document.getDouble(fieldName);
					first = false;
				}else{
					throw new CosmosDbException("Query'"+queryText+"' was expected to have one results but more were found.");
				}
			}
			return answer;
		}
	}
}
