/*
 * Runs the example end to end: it stores two contacts in Riak, reads one back by key and lists
 * those in London, then does the same in Cosmos DB for New York, and finally opens a Swing form on
 * the first Riak contact.
 */
package example;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import snap.db.cosmosdb.CosmosConnection;
import snap.db.riak.RiakConnection;

/**
 * Stores two contacts in Riak and in Cosmos DB (the stand-ins in stubs/), reads them back,
 * then opens a form on the first one.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ContactRiakDb riak = new ContactRiakDb(new RiakConnection("localhost", 8087));
        Contact ada = new Contact("Ada", "London");
        riak.insert(ada);
        riak.insert(new Contact("Grace", "New York"));
        // The key is read only after insert, so select gets whatever key the contact holds once
        // stored.
        System.out.println("Riak by key:  " + riak.select(ada.getKey()));
        System.out.println("Riak in London: " + riak.inCity("London"));

        ContactCosmosDb cosmos = new ContactCosmosDb(new CosmosConnection("https://localhost:8081", "c3RhbmQtaW4ta2V5", "example"));
        Contact grace = new Contact("Grace", "New York");
        cosmos.insert(new Contact("Ada", "London"));
        cosmos.insert(grace);
        System.out.println("Cosmos DB by key: " + cosmos.select(grace.getKey()));
        // byCity binds "@city" to the city, and readList then runs the bound query.
        System.out.println("Cosmos DB in New York: " + cosmos.byCity("New York").readList());

        // Swing components are built on the event dispatch thread; main returns at once, and
        // EXIT_ON_CLOSE ends the program when the window closes.
        SwingUtilities.invokeLater(() -> {
            ContactForm form = new ContactForm();
            form.setCurrentBean(ada);
            JFrame frame = new JFrame("Contact");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(form);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
