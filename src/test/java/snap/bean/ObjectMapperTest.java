/*
 * Tests ObjectMapper, which reads and writes bean properties by name through their accessors:
 * which properties it finds, dotted and indexed paths, conversion of numbers to the setter's type,
 * read-only properties, copying between beans, cloning and filling beans with sample values. The
 * nested classes are fixtures only, each shaped to reach one of these cases.
 */
package snap.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ObjectMapperTest {

    public static class Address implements Serializable {
        private static final long serialVersionUID = 1L;
        private String city;
        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
    }

    /**
     * FullName and Initials have getters only, which makes them the read-only properties of the
     * tests.
     */
    public static class Person implements Serializable {
        private static final long serialVersionUID = 1L;
        private String firstName;
        private String lastName;
        private long age;
        private boolean active;
        private Date born;
        private Address address;
        private int[] scores;
        private List<String> tags;
        public String getFirstName() { return firstName; }
        public void setFirstName(String firstName) { this.firstName = firstName; }
        public String getLastName() { return lastName; }
        public void setLastName(String lastName) { this.lastName = lastName; }
        public long getAge() { return age; }
        public void setAge(long age) { this.age = age; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public Date getBorn() { return born; }
        public void setBorn(Date born) { this.born = born; }
        public Address getAddress() { return address; }
        public void setAddress(Address address) { this.address = address; }
        public int[] getScores() { return scores; }
        public void setScores(int[] scores) { this.scores = scores; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
        public String getFullName() { return firstName + " " + lastName; }
        public String getInitials() { return firstName.substring(0, 1) + lastName.substring(0, 1); }
    }

    /**
     * Shares FirstName with Person but has an int age, to show which properties copyFields skips.
     */
    public static class Employee implements Serializable {
        private static final long serialVersionUID = 1L;
        private String firstName;
        private int age;
        public String getFirstName() { return firstName; }
        public void setFirstName(String firstName) { this.firstName = firstName; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
    }

    /**
     * Parent links back to its own type, and get, is and set are accessors with an empty property
     * name; short, byte and char cover the smaller primitives.
     */
    public static class Node implements Serializable {
        private static final long serialVersionUID = 1L;
        private Node parent;
        private short size;
        private byte depth;
        private char mark;
        public Node getParent() { return parent; }
        public void setParent(Node parent) { this.parent = parent; }
        public short getSize() { return size; }
        public void setSize(short size) { this.size = size; }
        public byte getDepth() { return depth; }
        public void setDepth(byte depth) { this.depth = depth; }
        public char getMark() { return mark; }
        public void setMark(char mark) { this.mark = mark; }
        public Object get() { return this; }
        public boolean is() { return true; }
        public void set(Object value) { }
    }

    /**
     * Age, Active, Born and Tags keep their defaults; Address is set so that Address.City paths
     * resolve.
     */
    private static Person person() {
        Person p = new Person();
        p.setFirstName("Ada");
        p.setLastName("Lovelace");
        p.setAddress(new Address());
        p.setScores(new int[] { 1, 2, 3 });
        return p;
    }

    @Test
    public void propertiesAreFoundAndReadAndWrittenByPath() {
        Person p = person();
        // getFields leaves out the read-only FullName, yet hasField finds it below, so the two
        // answer different questions.
        assertTrue(ObjectMapper.getObjectMapper(p).getFields().containsAll(List.of("FirstName", "Age", "Active", "Address", "Scores")));
        assertFalse(ObjectMapper.getObjectMapper(p).getFields().contains("FullName"));
        assertEquals(long.class, ObjectMapper.getFieldType("Age", p));
        assertEquals(String.class, ObjectMapper.getFieldType("Address.City", p));
        // An index in brackets resolves to the array's component type.
        assertEquals(int.class, ObjectMapper.getFieldType("Scores[1]", p));

        ObjectMapper.setFieldValue("Address.City", p, "London");
        assertEquals("London", p.getAddress().getCity());
        assertEquals("London", ObjectMapper.getFieldValue("Address.City", p));
        assertTrue(ObjectMapper.hasField("Address.City", p));

        ObjectMapper.setFieldValue("Scores[2]", p, 9);
        assertEquals(9, ObjectMapper.getFieldValue("Scores[2]", p));
        // Index 7 is past the three elements: the set changes nothing and the get answers null
        // instead of throwing.
        ObjectMapper.setFieldValue("Scores[7]", p, 9);
        assertEquals(null, ObjectMapper.getFieldValue("Scores[7]", p));
        assertArrayEquals(new int[] { 1, 2, 9 }, p.getScores());

        ObjectMapper.setFieldValue("Active", p, true);
        assertEquals(true, ObjectMapper.getFieldValue("Active", p));
    }

    @Test
    public void numbersAreConvertedToTheSettersType() {
        Person p = person();
        ObjectMapper.setFieldValue("Age", p, 42);
        assertEquals(42L, p.getAge());
        // A double is truncated, not rounded: 7.9 becomes 7.
        ObjectMapper.setFieldValue("Age", p, 7.9d);
        assertEquals(7L, p.getAge());
        try {
            ObjectMapper.setFieldValue("Age", p, "old");
            fail("a String is no number");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Unable to get number"));
        }
    }

    @Test
    public void everyReadOnlyPropertyIsMapped() {
        Person p = person();
        assertTrue(ObjectMapper.hasField("FullName", p));
        assertTrue(ObjectMapper.hasField("Initials", p));
        assertEquals("AL", ObjectMapper.getFieldValue("Initials", p));
        assertEquals("Ada Lovelace", ObjectMapper.getFieldValue("FullName", p));
        try {
            // Setting a property that has no setter fails with the same message as an unknown
            // property.
            ObjectMapper.setFieldValue("Initials", p, "XX");
            fail("a read-only property has no setter");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("can not find field 'Initials'"));
        }
        try {
            ObjectMapper.getFieldValue("Missing", p);
            fail("no such property");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("can not find field"));
        }
    }

    @Test
    public void copyCloneAndSamples() throws Exception {
        Person p = person();
        p.setAge(30);
        Employee e = new Employee();
        // Properties are copied by name: FirstName moves over, Age does not because the types
        // differ, and LastName, absent from Employee, is skipped without error.
        ObjectMapper.copyFields(p, e);
        assertEquals("Ada", e.getFirstName());
        assertEquals(0, e.getAge()); // a long is not assignable to an int property

        // The clone is a new object with equal contents, the array included.
        Person clone = ObjectMapper.serializeClone(p);
        assertNotSame(p, clone);
        assertEquals("Lovelace", clone.getLastName());
        assertArrayEquals(p.getScores(), clone.getScores());

        // Each property gets a sample by type: strings "...", booleans true, dates and nested
        // beans filled in, arrays of one element, lists empty.
        Person sample = (Person) ObjectMapper.fillBeanWithSamples(new Person());
        assertEquals("...", sample.getFirstName());
        assertTrue(sample.isActive());
        assertNotNull(sample.getBorn());
        assertNotNull(sample.getAddress().getCity());
        assertEquals(1, sample.getScores().length);
        assertTrue(sample.getTags().isEmpty());
    }

    @Test
    public void bareAccessorNamesSmallNumbersAndSelfLinks() {
        // The bare get, is and set methods add no property, leaving only the four named ones.
        assertEquals(Set.of("Parent", "Size", "Depth", "Mark"), ObjectMapper.getObjectMapper(new Node()).getFields());
        Node n = (Node) ObjectMapper.fillBeanWithSamples(new Node());
        assertNull(n.getParent()); // a link back to a type being filled stays null
        // Which of the two fields gets which sample is not fixed by the test, only their sum.
        assertEquals(1, n.getSize() + n.getDepth()); // the int samples 0 and 1
        assertEquals('a', n.getMark());
    }
}
