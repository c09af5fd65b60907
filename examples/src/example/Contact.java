/*
 * A serializable contact bean with a key, name, city and added date, each with a getter and
 * setter, and a toString that joins all four into one line.
 */
package example;

import java.io.Serializable;
import java.util.Date;

/**
 * The example's bean: a contact, stored in Riak and in Cosmos DB and edited in a form.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    private String city;
    /**
     * Set to the moment the bean is built, so both constructors give a date without a setter call.
     */
    private Date added = new Date();

    public Contact() {
    }

    public Contact(String name, String city) {
        this.name = name;
        this.city = city;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public Date getAdded() { return added; }
    public void setAdded(Date added) { this.added = added; }

    public String toString() {
        // Unset fields print as null; new Contact("Ada", "London") before setKey gives "Ada
        // (London, added <date>, key null)".
        return name + " (" + city + ", added " + added + ", key " + key + ")";
    }
}
