/*
 * A Riak store of Contact beans that prepares a string query on the City field when it is built,
 * and runs that query to list the contacts of one city.
 */
package example;

import java.util.List;

import snap.db.riak.RiakConnection;
import snap.db.riak.RiakDb;
import snap.db.riak.RiakDbException;

/**
 * Contacts in a Riak bucket, with an index on the city.
 */
public class ContactRiakDb extends RiakDb<Contact> {

    private final StringQuery byCity;

    public ContactRiakDb(RiakConnection riakConnection) throws RiakDbException {
        super(riakConnection, Contact.class);
        // Prepared once and kept in a final field, so each inCity call reuses the same query.
        byCity = prepareStringQuery("City");
    }

    public List<Contact> inCity(String city) throws RiakDbException {
        return byCity.readList(city);
    }

    protected String[] initFields() {
        return new String[] { "Key" };
    }
}
