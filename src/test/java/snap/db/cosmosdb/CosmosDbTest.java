/*
 * Exercises CosmosDb subclasses over one shared connection to a database given a fresh random name
 * for each class run. ItemDb keys Items by the Key property, registers named queries, and seeds
 * one document. ItemDbV2 adds a version transform that scales stored amounts. The tests cover
 * insert, select, update and delete by key or bean, and ids joined from two properties. They also
 * cover partition keys other than the id, query parameters of both kinds, and upgrading older
 * documents when read. The last test checks that misused queries raise CosmosDbException.
 */
package snap.db.cosmosdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs CosmosDb against the Cosmos DB stand-in (stubs/cosmosdb/start.sh), in a database of its own.
 */
public class CosmosDbTest {

	/**
	 * Opened once before any test and shared by all of them.
	 */
	private static CosmosConnection connection;

	@BeforeClass
	public static void connect() throws CosmosDbException {
		// The port comes from the COSMOS_PORT environment variable when it is set. The UUID suffix
		// keeps each run's documents apart from earlier runs.
		connection = new CosmosConnection("https://localhost:" + System.getenv().getOrDefault("COSMOS_PORT", "8081"),
				"c2VjcmV0", "snaptest-" + UUID.randomUUID());
	}

	/**
	 * A bean with a private key reached through its getter and setter, and public fields for the
	 * remaining data.
	 */
	public static class Item implements Serializable {
		private String key;
		public String team, name;
		public int amount;
		public double weight;
		public BigDecimal price;
		public Date made;

		public String getKey() { return key; }
		public void setKey(String key) { this.key = key; }
		public String getTeam() { return team; }
	}

	/** An Item in a collection of its own, partitioned by team. */
	public static class Member extends Item {
	}

	public static class ItemDb extends CosmosDb<Item> {
		/**
		 * Static, so it counts seeding across every ItemDb built in the class run; the first test
		 * expects one load however many instances are made.
		 */
		static int loads;

		public ItemDb(CosmosConnection connection) throws CosmosDbException {
			super(connection, Item.class);
			// @team is a bound parameter, while NAMES and FIELD are placeholders whose text is
			// replaced through addFieldParam before the query runs.
			createQuery("byTeam", "select * from item c where c.team = @team and c.name in (NAMES)");
			createQuery("countTeam", "select value count(1) from item c where c.team = @team");
			createQuery("field", "select c.FIELD from item c where c.id = @key");
			createQuery("byKey", "select * from item c where c.id = @key");
		}

		@Override
		protected String initFields() {
			// Key is the single property that forms the document id.
			return "Key";
		}

		@Override
		protected void loadInitialData() throws CosmosDbException {
			loads++;
			// The seed gets the fixed key "seed" so tests can select it by that id.
			Item seed = item("seed", "seed", 1);
			seed.setKey("seed");
			insert(seed);
		}
	}

	/** The same bean at its second version, where amounts are in cents. */
	public static class ItemDbV2 extends ItemDb {
		public ItemDbV2(CosmosConnection connection) throws CosmosDbException {
			super(connection);
		}

		@Override
		protected List<DocumentVersionTransform> createDocumentVersionTransforms() {
			// Applied to documents stored at the earlier version when they are read, so a stored
			// amount of 5 comes back as 500.
			return Arrays.asList(document -> document.set("amount", document.getInt("amount") * 100));
		}
	}

	/**
	 * Weight, price and date are fixed so that read-back values can be compared exactly, including
	 * the BigDecimal scale of 12.50.
	 */
	private static Item item(String team, String name, int amount) {
		Item item = new Item();
		item.team = team;
		item.name = name;
		item.amount = amount;
		item.weight = 2.5;
		item.price = new BigDecimal("12.50");
		item.made = new Date(1700000000123L);
		return item;
	}

	@Test
	public void storesReadsUpdatesAndDeletes() throws CosmosDbException {
		ItemDb db = new ItemDb(connection);
		// Building ItemDbV2 and another ItemDb on the same connection must not seed again.
		new ItemDbV2(connection);
		new ItemDb(connection);
		assertEquals(1, ItemDb.loads);
		assertEquals("seed", db.select("seed").name);

		Item item = item("crud", "first", 3);
		db.insert(item);
		// Insert fills in a key when the bean has none.
		assertNotNull(item.getKey());
		Item read = db.select(item.getKey());
		assertEquals("first", read.name);
		assertEquals(new BigDecimal("12.50"), read.price);
		assertEquals(item.made, read.made);

		read.name = "second";
		db.update(read);
		// A bean carrying only the key is enough for select.
		Item reference = new Item();
		reference.setKey(item.getKey());
		assertEquals("second", db.select(reference).name);

		db.delete(read);
		// Selecting a deleted id throws CosmosDbException instead of returning null.
		assertThrows(CosmosDbException.class, () -> db.select(item.getKey()));
		Item other = item("crud", "other", 4);
		db.insert(other);
		db.delete(other.getKey());
		assertThrows(CosmosDbException.class, () -> db.select(other.getKey()));

		// A key of two properties: the document id joins them, and each must be set
		CosmosDb<Item> byTeam = new CosmosDb<Item>(connection, Item.class) {
			@Override
			protected String initFields() {
				// A comma-separated list of id properties; the order sets how the id is joined.
				return "Team,Key";
			}
		};
		Item keyed = item("pair", "keyed", 6);
		keyed.setKey("k");
		byTeam.insert(keyed);
		assertEquals("keyed", byTeam.select(keyed).name);
		// This bean has no Key, so one part of the id is missing and insert must fail.
		assertThrows(CosmosDbException.class, () -> byTeam.insert(item("pair", "unkeyed", 7)));

		// Partitioned by a property other than the id: select and delete by the id alone
		CosmosDb<Member> byPartition = new CosmosDb<Member>(connection, Member.class) {
			@Override
			protected String initFields() {
				// The partition key is registered inside initFields, before the id properties are
				// returned.
				addPartitionKey("team");
				return "Key";
			}
		};
		Member member = new Member();
		member.team = "blue";
		// The member has no key, so insert generates one; select and delete then find it by that
		// id alone.
		byPartition.insert(member);
		assertEquals("blue", byPartition.select(member.getKey()).team);
		byPartition.delete(member.getKey());
		assertThrows(CosmosDbException.class, () -> byPartition.select(member.getKey()));
	}

	@Test
	public void runsNamedQueries() throws CosmosDbException {
		ItemDb db = new ItemDb(connection);
		Item a = item("query", "a", 7), b = item("query", "b", 8);
		db.insert(a);
		db.insert(b);
		db.insert(item("query", "c", 9));

		// NAMES expands to the two names given, so the third item of the team is left out.
		List<Item> found = db.getQuery("byTeam").addParam("@team", "query").addFieldParam("NAMES", Arrays.asList("a", "b")).readList();
		assertEquals(2, found.size());
		// setPartitionBean takes the partition from bean a for the lookup by id.
		assertEquals(a.getKey(), db.getQuery("byKey").addParam("@key", a.getKey()).setPartitionBean(a).readSingle().getKey());
		assertEquals(3, db.getQuery("byTeam").addParam("@team", "query").addFieldParam("NAMES", Arrays.asList("a", "b", "c"))
				.readDocuments().getQueryIterable().toList().size());
		// The count query returns a bare value, read here as an Integer.
		assertEquals(Integer.valueOf(3), db.getQuery("countTeam").addParam("@team", "query").readInteger());

		// The same stored query is reused with FIELD set to a different property each time, and
		// each read method takes the named property from the single result.
		assertEquals(Integer.valueOf(8), db.getQuery("field").addFieldParam("FIELD", "amount").addParam("@key", b.getKey()).readInteger("amount"));
		assertEquals(Long.valueOf(8), db.getQuery("field").addFieldParam("FIELD", "amount").addParam("@key", b.getKey()).readLong("amount"));
		assertEquals("b", db.getQuery("field").addFieldParam("FIELD", "name").addParam("@key", b.getKey()).readString("name"));
		assertEquals(Double.valueOf(2.5), db.getQuery("field").addFieldParam("FIELD", "weight").addParam("@key", b.getKey()).readDouble("weight"));
	}

	@Test
	public void bringsOlderDocumentsToTheCurrentVersion() throws CosmosDbException {
		// old is stored through ItemDb at the first version, current through ItemDbV2. Only old
		// passes through the transform: 5 × 100 = 500, while current stays 5, so the two together
		// total 505.
		Item old = item("version", "old", 5);
		new ItemDb(connection).insert(old);
		ItemDbV2 db = new ItemDbV2(connection);
		Item current = item("version", "current", 5);
		db.insert(current);

		assertEquals(500, db.select(old.getKey()).amount);
		assertEquals(5, db.select(current.getKey()).amount);
		List<Item> both = db.getQuery("byTeam").addParam("@team", "version").addFieldParam("NAMES", Arrays.asList("old", "current")).readList();
		assertEquals(505, both.get(0).amount + both.get(1).amount);
		assertEquals(500, db.getQuery("byKey").addParam("@key", old.getKey()).readSingle(Item.class).amount);
	}

	@Test
	public void refusesMisusedQueries() throws CosmosDbException {
		ItemDb db = new ItemDb(connection);
		// A second registration under an existing name is refused, as is asking for an
		// unregistered query. readSingle fails when two documents match.
		assertThrows(CosmosDbException.class, () -> db.createQuery("byTeam", "select * from item c"));
		assertThrows(CosmosDbException.class, () -> db.getQuery("absent"));
		db.insert(item("twice", "same", 1));
		db.insert(item("twice", "same", 2));
		assertThrows(CosmosDbException.class,
				() -> db.getQuery("byTeam").addParam("@team", "twice").addFieldParam("NAMES", Arrays.asList("same")).readSingle());
	}
}
