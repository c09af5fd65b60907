/*
 * Runs RiakDb subclasses over one connection shared by every test. ItemDb keys RiakTestItems by a
 * generated id and prepares string, long, date, boolean and compound queries. PairDb keys
 * RiakTestPairs by two properties. Each test stores items whose names, counts and dates derive
 * from its own tag and base. Queries are therefore checked only against values that test stored,
 * and counts and dates step by one for each item number. The tests cover insert, select, update
 * and delete, equality and range queries, and, or and not combinations. They also cover upgrading
 * older documents through ItemDbV2 and refusing malformed ids and ambiguous single reads.
 */
package snap.db.riak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests RiakDb against the Riak stand-in at localhost:8087 (bash stubs/riak/start.sh).
 */
public class RiakDbTest {

    /**
     * Built once before all tests and shared; only the client is shut down afterwards.
     */
    private static RiakConnection connection;
    private static ItemDb items;
    private static PairDb pairs;

    // The stand-in keeps what earlier runs stored, so each test stores values of its own
    private final String tag = UUID.randomUUID().toString();
    /**
     * Item n gets count base + n and a created date of base − n milliseconds, so n = 2 gives count
     * base + 2 and date base − 2.
     */
    private final long base = ThreadLocalRandom.current().nextLong(1L << 40) * 1000;

    @BeforeClass
    public static void connect() throws Exception {
        connection = new RiakConnection("localhost", 8087);
        items = new ItemDb(connection);
        pairs = new PairDb(connection);
    }

    @AfterClass
    public static void disconnect() {
        connection.getRiakClient().shutdown();
    }

    @Test
    public void insertSelectUpdateDelete() throws Exception {
        RiakTestItem item = insert(tag, 1, true);
        // Insert assigns a random UUID as the id; parsing it and printing it back must give the
        // same string.
        assertEquals(item.getId(), UUID.fromString(item.getId()).toString());
        RiakTestItem read = items.select(item.getId());
        // All five properties survive storage, including the scale of the BigDecimal price.
        assertEquals(Arrays.asList(tag, base + 1, new Date(base - 1), true, new BigDecimal("12.50")),
                Arrays.asList(read.getName(), read.getCount(), read.getCreated(), read.isActive(), read.getPrice()));

        read.setName("renamed");
        items.update(read);
        assertEquals("renamed", items.select(item).getName());
        items.delete(item);
        // A missing id reads as null rather than raising an error.
        assertNull(items.select(item.getId()));

        pairs.insert(new RiakTestPair(tag, "7"));
        assertEquals("7", pairs.select(tag, "7").getNumber());
        // A pair's id is its region and number joined by a dot, so "tag.7" finds the same pair as
        // the two parts.
        assertEquals("7", pairs.select(tag + ".7").getNumber());
        pairs.delete(tag, "7");
        assertNull(pairs.select(tag, "7"));
    }

    @Test
    public void preparedQueriesFindWhatIsStored() throws Exception {
        RiakTestItem one = insert(tag, 1, true), two = insert(tag, 2, false), three = insert(tag + "x", 3, true);

        // Equality on the name finds one and two; three's name has an extra "x", so it is
        // excluded.
        assertEquals(ids(one, two), ids(items.byName.equals(tag).asList()));
        assertEquals(ids(one, two), ids(items.byName.readList(tag)));
        assertEquals(three.getId(), items.byName.readSingle(tag + "x").getId());

        assertEquals(ids(two), ids(items.byCount.equals(base + 2).asList()));
        // Ranges include both ends: base + 2 to base + 3 matches two and three.
        assertEquals(ids(two, three), ids(items.byCount.between(base + 2, base + 3).asList()));
        assertEquals(three.getId(), items.byCount.readSingle(base + 3).getId());
        assertEquals(ids(one), ids(items.byCount.readList(base + 1)));
        assertEquals(ids(one, two), ids(items.byCount.readList(base + 1, base + 2)));

        assertEquals(ids(two), ids(items.byCreated.equals(new Date(base - 2)).asList()));
        // Dates fall as n rises, so the range base − 3 to base − 2 matches three and two.
        assertEquals(ids(two, three), ids(items.byCreated.between(new Date(base - 3), new Date(base - 2)).asList()));
        assertEquals(one.getId(), items.byCreated.readSingle(new Date(base - 1)).getId());
        assertEquals(ids(three), ids(items.byCreated.readList(new Date(base - 3))));
        assertEquals(ids(one, two), ids(items.byCreated.readList(new Date(base - 2), new Date(base - 1))));

        // Inactive items from earlier runs can also match, so the test only checks that two is
        // among them and that none are active.
        List<RiakTestItem> inactive = items.byActive.readList(false);
        assertTrue(ids(inactive).contains(two.getId()));
        assertTrue(inactive.stream().noneMatch(RiakTestItem::isActive));
        assertEquals(ids(two), ids(items.byActive.equals(false).and(items.byName.equals(tag)).asList()));

        RiakTestItem probe = new RiakTestItem();
        probe.setName(tag);
        probe.setCount(base + 2);
        // The compound query matches on both the name and count taken from the probe bean.
        assertEquals(ids(two), ids(items.byNameAndCount.equals(probe).asList()));
        assertEquals(ids(two), ids(items.byNameAndCount.readList(probe)));
        assertEquals(two.getId(), items.byNameAndCount.readSingle(probe).getId());
    }

    @Test
    public void queryPartsCombine() throws Exception {
        RiakTestItem one = insert(tag, 1, true), two = insert(tag, 2, false), three = insert(tag + "x", 3, true);

        assertEquals(ids(one), ids(items.byName.equals(tag).and(items.byActive.equals(true)).asList()));
        assertEquals(ids(one, two, three), ids(items.byName.equals(tag).or(items.byName.equals(tag + "x")).asList()));
        // not removes the active items from the tag's matches, leaving only two.
        assertEquals(two.getId(), items.byName.equals(tag).not(items.byActive.equals(true)).asSingle().getId());
    }

    @Test
    public void olderDocumentsPassThroughNewerTransforms() throws Exception {
        RiakTestItem older = insert(tag, 1, true);
        // The document stored at the first version passes through the upper-casing transform when
        // read through ItemDbV2. The item inserted through ItemDbV2 keeps its lower-case name.
        ItemDbV2 itemsV2 = new ItemDbV2(connection);
        assertEquals(tag.toUpperCase(), itemsV2.select(older.getId()).getName());

        RiakTestItem current = item("lower", 2, true);
        itemsV2.insert(current);
        assertEquals("lower", itemsV2.select(current.getId()).getName());
    }

    @Test
    public void refusesWrongIdsAndAmbiguousReads() throws Exception {
        insert(tag, 1, true);
        insert(tag, 2, true);

        // In order, these pass three id parts where two are needed, delete with one part, insert a
        // pair with no id properties, and make two single reads that match more than one item.
        assertThrows(RiakDbException.class, () -> pairs.select(tag, "7", "8"));
        assertThrows(RiakDbException.class, () -> pairs.delete(tag));
        assertThrows(RiakDbException.class, () -> pairs.insert(new RiakTestPair()));
        assertThrows(RiakDbException.class, () -> items.byActive.readSingle(true));
        assertThrows(RiakDbException.class, () -> items.byName.equals(tag).asSingle());
    }

    private RiakTestItem item(String name, long n, boolean active) {
        RiakTestItem item = new RiakTestItem();
        item.setName(name);
        item.setCount(base + n);
        item.setCreated(new Date(base - n));
        item.setActive(active);
        item.setPrice(new BigDecimal("12.50"));
        return item;
    }

    private RiakTestItem insert(String name, long n, boolean active) throws RiakDbException {
        RiakTestItem item = item(name, n, active);
        items.insert(item);
        return item;
    }

    /**
     * Comparing ids as sets keeps the checks independent of the order queries return.
     */
    private static Set<String> ids(RiakTestItem... items) {
        return ids(Arrays.asList(items));
    }

    private static Set<String> ids(List<RiakTestItem> items) {
        return items.stream().map(RiakTestItem::getId).collect(Collectors.toCollection(HashSet::new));
    }

    public static class RiakTestItem implements Serializable {
        private String id;
        private String name;
        private long count;
        private Date created;
        private boolean active;
        private BigDecimal price;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public long getCount() { return count; }
        public void setCount(long count) { this.count = count; }
        public Date getCreated() { return created; }
        public void setCreated(Date created) { this.created = created; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public BigDecimal getPrice() { return price; }
        public void setPrice(BigDecimal price) { this.price = price; }
    }

    public static class RiakTestPair implements Serializable {
        private String region;
        private String number;

        public RiakTestPair() {
        }

        RiakTestPair(String region, String number) {
            this.region = region;
            this.number = number;
        }

        public String getRegion() { return region; }
        public void setRegion(String region) { this.region = region; }
        public String getNumber() { return number; }
        public void setNumber(String number) { this.number = number; }
    }

    /**
     * The prepared queries are field initializers, so they run after the RiakDb constructor
     * returns.
     */
    static class ItemDb extends RiakDb<RiakTestItem> {
        final StringQuery byName = prepareStringQuery("Name");
        final LongQuery byCount = prepareLongQuery("Count");
        final DateQuery byCreated = prepareDateQuery("Created");
        final BooleanQuery byActive = prepareBooleanQuery("Active");
        /**
         * The compound query lists lower-case bean property names, unlike the capitalized names of
         * the single-property queries.
         */
        final CompoundQuery byNameAndCount = prepareCompoundQuery("NameAndCount", new String[] { "name", "count" });

        ItemDb(RiakConnection connection) throws RiakDbException {
            super(connection, RiakTestItem.class);
        }

        @Override
        protected String[] initFields() {
            // The single id property; insert fills it when empty.
            return new String[] { "Id" };
        }
    }

    /** The same bean, at its second version: names were upper case from then on. */
    static class ItemDbV2 extends ItemDb {

        ItemDbV2(RiakConnection connection) throws RiakDbException {
            super(connection);
        }

        @Override
        protected List<DocumentVersionTransform> createDocumentVersionTransforms() {
            // Upper-cases the name of documents stored before this version when they are read.
            return Arrays.asList(document -> document.addProperty("name", document.get("name").getAsString().toUpperCase()));
        }
    }

    static class PairDb extends RiakDb<RiakTestPair> {

        PairDb(RiakConnection connection) throws RiakDbException {
            super(connection, RiakTestPair.class);
        }

        @Override
        protected String[] initFields() {
            // Two id properties, joined in this order into "region.number".
            return new String[] { "Region", "Number" };
        }
    }
}
