/*
 * A Cosmos DB store of Contact beans that registers a query selecting contacts by city when it is
 * built, and hands that query out with the city bound.
 */
package example;

import snap.db.cosmosdb.CosmosConnection;
import snap.db.cosmosdb.CosmosDb;
import snap.db.cosmosdb.CosmosDbException;

/**
 * Contacts in a Cosmos DB collection, with a named query by city.
 */
public class ContactCosmosDb extends CosmosDb<Contact> {

	static final String BY_CITY = "byCity";

	public ContactCosmosDb(CosmosConnection cosmosConnection) throws CosmosDbException {
		super(cosmosConnection, Contact.class);
		// Registered in the constructor under BY_CITY, the same name byCity later passes to
		// getQuery.
		createQuery(BY_CITY, "select * from contact where contact.city = @city");
	}

	protected String initFields() {
		return "Key";
	}

	public CosmosQuery byCity(String city) throws CosmosDbException {
		// The parameter name must match the @city placeholder in the query text above.
		return getQuery(BY_CITY).addParam("@city", city);
	}
}
