/*
 * Round-trips values through the shared Serializer instance and checks that each comes back equal.
 * The types covered are the base types, strings and collections, primitive, boxed and
 * multi-dimensional arrays, and values read one after another from a channel. The tests also check
 * that truncated input raises EOFException and that arrays whose rows differ in length are refused
 * on write.
 */
package snap.data.javatemplets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class SerializerTest {

	/**
	 * Writes the value to a byte array and reads it straight back with the same instance, so any
	 * loss in either direction shows up as an inequality.
	 */
	private static <T> T roundTrip(T value) throws IOException {
		Serializer serializer = Serializer.getInstance();
		return serializer.readFromByteArray(serializer.writeToBytesArray(value));
	}

	@Test
	public void baseTypesAndCollectionsRoundTrip() throws IOException {
		// Each number crosses the range of the type below it (300 exceeds a byte, 70000 a short,
		// 1L << 40 an int), and the empty string checks zero-length text.
		for (Object value : new Object[] { (byte) -3, (short) 300, 70000, 1L << 40, 1.5f, 2.25d, true, "", new Date(1234567890L) })
			assertEquals(value, roundTrip(value));

		// Each larger than the 1 KB buffer
		StringBuilder text = new StringBuilder();
		List<Object> list = new ArrayList<>();
		Map<Object, Object> map = new HashMap<>();
		// The list cycles null, String and Long by i % 3, so i = 4 gives "item4" and i = 5 gives
		// 5L; the map alternates Date and Double values by parity.
		for (int i = 0; i < 600; i++) {
			text.append((char) ('a' + i % 26));
			list.add(i % 3 == 0 ? null : i % 3 == 1 ? "item" + i : (Object) (long) i);
			map.put("key" + i, i % 2 == 0 ? new Date(i) : (Object) (double) i);
		}
		// The set built from the list keeps only one of the 200 nulls.
		Set<Object> set = new HashSet<>(list);
		// Appending the builder to itself twice grows the text from 600 to 1200 to 2400
		// characters.
		text.append(text).append(text);
		assertEquals(text.toString(), roundTrip(text.toString()));
		assertEquals(list, roundTrip(list));
		assertEquals(map, roundTrip(map));
		assertEquals(set, roundTrip(set));
	}

	@Test
	public void arraysRoundTrip() throws IOException {
		// Each index is written modulo its array's size, so later writes overwrite earlier ones.
		// The grid cells repeat every 60 steps, which leaves most cells at 0.0. The cube's 3 by 4
		// by 5 = 60 cells are all filled.
		int[] ints = new int[700];
		Integer[] boxed = new Integer[300];
		double[][] grid = new double[20][30];
		String[][][] cube = new String[3][4][5];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = i * 31;
			boxed[i % boxed.length] = i % 7 == 0 ? null : i;
			grid[i % 20][i % 30] = i / 3d;
			cube[i % 3][i % 4][i % 5] = "s" + i;
		}
		assertArrayEquals(ints, roundTrip(ints));
		assertArrayEquals(boxed, roundTrip(boxed));
		assertArrayEquals(grid, roundTrip(grid));
		assertArrayEquals(cube, roundTrip(cube));
		// A trailing null in an object array must come back as null, not be dropped.
		assertArrayEquals(new Date[] { new Date(5), null }, roundTrip(new Date[] { new Date(5), null }));
	}

	@Test
	public void objectsAreReadOneAfterTheOtherFromAChannel() throws IOException {
		// Each value is written through its own channel onto one stream, so reading them back in
		// order needs each read to take exactly its own bytes and no more.
		Serializer serializer = Serializer.getInstance();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Object[] values = { 1L << 40, "second" };
		for (Object value : values)
			serializer.writeToChannel(Channels.newChannel(out), value);
		byte[] bytes = out.toByteArray();
		// The second channel hands out a byte a read, as a slow network may
		for (ReadableByteChannel in : new ReadableByteChannel[] { Channels.newChannel(new ByteArrayInputStream(bytes)),
				Channels.newChannel(new ByteArrayInputStream(bytes) {
					// available() always reports nothing pending, and read returns one byte at a
					// time, so the reader must keep reading until a value is complete.
					public int available() {
						return 0;
					}

					public int read(byte[] b, int off, int len) {
						return super.read(b, off, Math.min(len, 1));
					}
				}) })
			for (Object value : values)
				assertEquals(value, serializer.readFromChannel(in));
		try { // the long, a byte short
			serializer.readFromByteArray(Arrays.copyOf(bytes, 10));
			fail();
		} catch (EOFException e) {
		}
	}

	/**
	 * The three cases are rows of unequal length, a null row, and an empty row beside a non-empty
	 * one; writing each must fail with IOException.
	 */
	@Test
	public void arraysWithRowsOfOtherLengthsAreRefused() {
		for (Object array : new Object[] { new int[][] { { 1, 2 }, { 3 } }, new String[][] { { "a" }, null }, new long[][] { {}, { 4 } } })
			try {
				Serializer.getInstance().writeToBytesArray(array);
				fail();
			} catch (IOException e) {
			}
	}
}
