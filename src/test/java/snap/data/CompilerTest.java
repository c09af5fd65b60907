/*
 * Runs the definition compiler end to end: the example definitions become Java and C# sources, the
 * Java sources are compiled with the platform compiler and loaded, and objects are sent through
 * the generated Serializer and compared field by field with the originals. Other tests check the
 * C# text, the help printed for bad arguments, several argument groups in one run, and the refusal
 * of a class defined twice. The example is compiled once, before all tests, into output, under a
 * folder the class rule deletes after the last test.
 */
package snap.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.simpleframework.xml.core.Persister;

public class CompilerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File output;

	// The example, compiled once for the tests that read its output
	@BeforeClass
	public static void compileExample() throws Exception {
		output = folder.newFolder("out");
		// Arguments come in groups of four: language, source folder, destination folder and
		// serializer package; this run has one group per language.
		Compiler.main(new String[] { "java", "examples/definitions", output + "/java", "example.serial", //
				"c#", "examples/definitions", output + "/cs", "example.serial" });
	}

	private static List<String> files(String folder) throws Exception {
		Path root = new File(output, folder).toPath();
		try (Stream<Path> paths = Files.walk(root)) {
			// Paths relative to the folder and sorted, so the expected lists do not depend on walk
			// order.
			return paths.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()).sorted().collect(Collectors.toList());
		}
	}

	@Test
	public void javaOutputCompilesAndRoundTripsThroughItsSerializer() throws Exception {
		List<String> sources = files("java");
		// Model classes take the package from the definitions and serializers the given package;
		// the enum Color gets no serializer, while each structure gets one beside the shared
		// Serializer.
		assertEquals(Arrays.asList("example/model/Color.java", "example/model/Label.java", "example/model/Point.java", "example/model/Polygon.java",
				"example/model/Shape.java", "example/serial/LabelSerializer.java", "example/serial/PointSerializer.java",
				"example/serial/PolygonSerializer.java", "example/serial/Serializer.java", "example/serial/ShapeSerializer.java"), sources);

		File classes = folder.newFolder("classes");
		// The test's own classpath, so the generated code finds the libraries it uses.
		List<String> args = new ArrayList<>(Arrays.asList("-d", classes.getPath(), "-classpath", System.getProperty("java.class.path")));
		for (String source : sources)
			args.add(new File(output, "java/" + source).getPath());
		// The compiler returns 0 only when every source compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

		// The test's loader is the parent, so types from the classpath are the same classes on
		// both sides.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader())) {
			Object shape = loader.loadClass("example.model.Shape").getConstructor(String.class).newInstance("shape");
			// Enums are not serialized: color and kind keep their defaults; layer, area and opens stay null
			Object polygon = loader.loadClass("example.model.Polygon").getConstructor(String.class, int.class).newInstance("triangle", 3);
			set(polygon, "flags", (byte) -7);
			set(polygon, "id", 1L << 40);
			set(polygon, "weight", 1.5f);
			set(polygon, "visible", false);
			set(polygon, "created", new Date(86400000L));
			set(polygon, "modified", new Date(1234567890123L));
			set(polygon, "tags", new HashMap<>(Map.of("a", 1, "b", 2)));
			set(polygon, "center", point(loader, 1, 2));
			set(polygon, "points", new ArrayList<>(Arrays.asList(point(loader, 3, 4), point(loader, 5, 6))));
			// The element type exists only in the loaded classes, so the array is made by
			// reflection.
			Object corners = Array.newInstance(loader.loadClass("example.model.Point"), 2);
			Array.set(corners, 0, point(loader, 7, 8));
			Array.set(corners, 1, point(loader, 9, 0));
			set(polygon, "corners", corners);
			set(polygon, "xs", new int[] { 1, 2, 3 });
			set(polygon, "grid", new double[][] { { 1, 2, 3 }, { 4, 5, 6 } });
			set(polygon, "cube", new String[][][] { { { "a", "b" }, { "c", null } }, { { "e", "f" }, { "g", "h" } } });
			Object label = loader.loadClass("example.model.Label").getConstructor().newInstance();
			set(label, "text", "hello");
			set(label, "size", (short) 20);

			// getInstance is static, hence the null receiver.
			Object serializer = loader.loadClass("example.serial.Serializer").getMethod("getInstance").invoke(null);
			Method write = serializer.getClass().getMethod("writeToBytesArray", Object.class);
			Method read = serializer.getClass().getMethod("readFromByteArray", byte[].class);
			for (Object value : new Object[] { shape, polygon, label })
				assertSameValues(value.getClass().getSimpleName(), value, read.invoke(serializer, write.invoke(serializer, value)));

			// Version 0 of Label (after the class id) has the text only: size keeps its default
			byte[] bytes = (byte[]) write.invoke(serializer, label);
			// Only the version byte changes; the test expects the older layout to be read without
			// error and size left at its default of 12, the same default the C# output shows.
			bytes[2] = 0;
			Object old = read.invoke(serializer, bytes);
			assertEquals("hello", old.getClass().getField("text").get(old));
			assertEquals((short) 12, old.getClass().getField("size").get(old));
		}
	}

	private static Object point(ClassLoader loader, double x, double y) throws Exception {
		Object point = loader.loadClass("example.model.Point").getConstructor().newInstance();
		set(point, "x", x);
		set(point, "y", y);
		return point;
	}

	/**
	 * Generated classes expose their members as public fields, which this helper and the checks on
	 * loaded classes rely on.
	 */
	private static void set(Object instance, String field, Object value) throws Exception {
		instance.getClass().getField(field).set(instance, value);
	}

	// Generated objects, lists and arrays are compared member by member, the rest with equals
	private static void assertSameValues(String path, Object expected, Object actual) throws Exception {
		// Leaves: nulls, enum constants and values of classes outside the example packages, such
		// as Date or HashMap, are compared with equals.
		if (expected == null || actual == null || expected instanceof java.lang.Enum
				|| !(expected instanceof List || expected.getClass().isArray() || expected.getClass().getName().startsWith("example."))) {
			assertEquals(path, expected, actual);
			return;
		}
		// The same class is required, so an object read back as its base class fails here.
		assertEquals(path, expected.getClass(), actual.getClass());
		if (expected instanceof List) {
			// Lists become arrays so that one loop handles both.
			expected = ((List<?>) expected).toArray();
			actual = ((List<?>) actual).toArray();
		}
		if (expected.getClass().isArray()) {
			assertEquals(path, Array.getLength(expected), Array.getLength(actual));
			for (int i = 0; i < Array.getLength(expected); i++)
				assertSameValues(path + "[" + i + "]", Array.get(expected, i), Array.get(actual, i));
		} else
			for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (!Modifier.isStatic(f.getModifiers()))
						assertSameValues(path + "." + f.getName(), f.get(expected), f.get(actual));
	}

	@Test
	public void csharpOutputHasTheSameClassesAndEnums() throws Exception {
		assertEquals(Arrays.asList("example/model/Color.cs", "example/model/Label.cs", "example/model/Point.cs", "example/model/Polygon.cs",
				"example/model/Shape.cs"), files("cs"));
		// Exact text, tabs and newlines included.
		assertEquals("namespace example.model\n{\n\tpublic enum Color\n\t{\n\t\tRED,\n\t\tGREEN,\n\t\tBLUE\n\t}\n}\n",
				Files.readString(new File(output, "cs/example/model/Color.cs").toPath()));
		String polygon = Files.readString(new File(output, "cs/example/model/Polygon.cs").toPath());
		for (String part : new String[] { "using System;\n", "using System.Collections.Generic;\n", "namespace example.model\n{\n\tpublic class Polygon : Shape\n\t{\n",
				"\t\tpublic enum Kind {\n", "\t\tpublic Kind kind=Kind.CLOSED;\n", "\t\tpublic Dictionary<string,int?> tags=new Dictionary<string,int?>();\n",
				"\t\tpublic string[][][] cube=null;\n", "\t\tpublic Polygon(string name,int sides) : base(name) {\n\t\t\tthis.sides=sides;\n",
				"\t\tpublic short? GetLayer(){\n" })
			assertTrue(part, polygon.contains(part));
		// The tail fixes the indentation of the last closing braces.
		assertTrue(polygon.endsWith("\t\t}\n\n\t}\n}\n"));
		String label = Files.readString(new File(output, "cs/example/model/Label.cs").toPath());
		assertTrue(label, label.contains("\t\tpublic string text;\n\t\tpublic short size=12;\n\n\t\tpublic Label() : base() {\n"));
	}

	@Test
	public void wrongArgumentsPrintTheHelpAndWriteNothing() throws Exception {
		String destination = new File(folder.getRoot(), "none").getPath();
		String file = folder.newFile().getPath();
		// Each case is the expected message followed by the arguments; the first has only three
		// arguments, one short of a group.
		String[][] cases = { { "Wrong number of arguments.", "java", "examples/definitions", destination }, //
				{ "Can not find compiler 'cobol'", "cobol", "examples/definitions", destination, "example.serial" }, //
				{ "Source directory is invalid.", "java", "examples/none", destination, "example.serial" }, //
				{ "Destination directory is invalid.", "java", "examples/definitions", file, "example.serial" } };
		PrintStream out = System.out;
		for (String[] c : cases) {
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Captures the help printed by main; finally restores the stream even if main throws.
			System.setOut(new PrintStream(printed, true));
			try {
				Compiler.main(Arrays.copyOfRange(c, 1, c.length));
			} finally {
				System.setOut(out);
			}
			assertTrue(printed.toString(), printed.toString().startsWith(c[0] + "\nUsage"));
			// A refused run must not create the destination.
			assertFalse(new File(destination).exists());
		}
		// A file given as destination is left empty.
		assertEquals(0, new File(file).length());
	}

	@Test
	public void eachGroupCompilesItsOwnFoldersIntoItsDestination() throws Exception {
		// m.xml sits in a subfolder of the source passed, so sources are searched below the given
		// folder.
		File sub = folder.newFolder("first", "sub"), second = folder.newFolder("second");
		Files.writeString(new File(sub, "m.xml").toPath(), "<structures nameSpace=\"m\"><structure name=\"M\"><map name=\"counts\">"
				+ "<int32 primitive=\"true\"/><int32 primitive=\"true\"/></map></structure></structures>");
		Files.writeString(new File(second, "n.xml").toPath(), "<structures nameSpace=\"n\"><structure name=\"N\"/></structures>");
		Compiler.main(new String[] { "java", sub.getParent(), output + "/first", "m.serial", "java", second.getPath(), output + "/second", "n.serial" });
		assertEquals(Arrays.asList("m/M.java", "m/serial/MSerializer.java", "m/serial/Serializer.java"), files("first"));
		assertEquals(Arrays.asList("n/N.java", "n/serial/NSerializer.java", "n/serial/Serializer.java"), files("second"));
		// Map entries declared primitive int32 still come out as boxed Integer, as Java generics
		// require.
		assertTrue(Files.readString(new File(output, "first/m/M.java").toPath()).contains("Map<Integer,Integer> counts=new HashMap<Integer,Integer>();"));
	}

	@Test
	public void aClassDefinedTwiceIsRefused() throws Exception {
		Structures structures = new Persister().read(Structures.class, new File("examples/definitions/shapes.xml"));
		for (Compiler compiler : new Compiler[] { new CompilerJava(false), new CompilerCSharp(false) }) {
			// A fresh map each call, so the duplicate is found by state the compiler keeps across
			// calls.
			compiler.addStructures(new HashMap<>(), structures);
			try {
				compiler.addStructures(new HashMap<>(), structures);
				fail();
			} catch (Exception e) {
				assertEquals("Class example.model.Color defined twice in file set.", e.getMessage());
			}
		}
	}
}
