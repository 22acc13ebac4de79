/*
 * Tests BTree through its public operations, gathering pushed values with Collector and comparing
 * them to expected lists. shuffledTree inserts key * 10 -> key in a fixed-seed random order with k
 * = k* = 2, so splits reach at least three levels. The tests cover point and range queries,
 * deletion with size bookkeeping, the Graphviz output, the example app's printed stats, and a
 * randomized run checked against a TreeMap of value lists. Since Collector.values() asserts one
 * end signal, each query check also demands that the tree ends its output exactly once.
 */
package core.btree;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;
import test.ExampleUsageApp;
import util.IntPushOperator;
import core.csbtree.CSBTreeConstants;
import core.csbtree.NodeGroup;
import core.csbtree.NodeGroupArrayMap;

public class BTreeTest extends TestCase
{

	/** Collects the values pushed to it. */
	static class Collector implements IntPushOperator
	{
		/**
		 * Values in the order they were pushed, duplicates kept.
		 */
		List<Integer> values = new ArrayList<Integer>();
		/**
		 * Counts thatsallfolks calls; values() requires exactly one.
		 */
		int finished = 0;

		public void pass(int element)
		{
			values.add(element);
		}

		public void pass(int[] elements)
		{
			for (int element : elements)
				values.add(element);
		}

		public void thatsallfolks()
		{
			finished++;
		}

		List<Integer> values()
		{
			assertEquals(1, finished);
			return values;
		}
	}

	static List<Integer> pointQuery(BTree tree, int key)
	{
		Collector collector = new Collector();
		tree.pointQuery(key, collector);
		return collector.values();
	}

	static List<Integer> rangeQuery(BTree tree, int lowKey, int highKey)
	{
		Collector collector = new Collector();
		tree.rangeQuery(lowKey, highKey, collector);
		return collector.values();
	}

	/** A BTree(2, 2) of three levels and more, holding key * 10 -> key for key = 1..count, inserted in random order. */
	static BTree shuffledTree(int count)
	{
		List<Integer> keys = new ArrayList<Integer>();
		for (int key = 1; key <= count; key++)
			keys.add(key);
		// The fixed seed makes the insert order, and so the tree shape, the same on every run.
		Collections.shuffle(keys, new Random(7));
		BTree tree = new BTree(2, 2);
		for (int key : keys)
			tree.insert(key * 10, key);
		return tree;
	}

	public void testExampleUsageAppPrintsStatsAndTree()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(bytes, true));
		try
		{
			ExampleUsageApp.main(new String[0]);
		} finally
		{
			System.setOut(stdout);
		}
		String output = bytes.toString();
		// The first stats block must report zero mappings and a later one two.
		int before = output.indexOf("mappings = 0");
		assertTrue(output, before >= 0 && output.indexOf("mappings = 2") > before);
		assertTrue(output, output.contains("5=26, 912=42"));
	}

	public void testInsertSplitsAllLevelsAndFindsEachKey()
	{
		BTree tree = shuffledTree(500);

		// Height starts at 1 and rises by one per root split, so 3 or more means at least two root
		// splits.
		assertTrue("height " + tree.height, tree.height >= 3);
		assertEquals(500, tree.size());
		for (int key = 1; key <= 500; key++)
			assertEquals(List.of(key), pointQuery(tree, key * 10));
		// 15 lies between the stored keys 10 and 20.
		assertEquals(List.of(), pointQuery(tree, 15));
	}

	public void testToDotWritesEveryGroupPairAndEdge()
	{
		BTree tree = shuffledTree(80);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		tree.toDot(bytes);
		String dot = bytes.toString();

		assertTrue(dot, dot.startsWith("digraph") && dot.trim().endsWith("}"));
		List<Integer> keys = new ArrayList<Integer>();
		Matcher pair = Pattern.compile("(\\d+)=(\\d+)").matcher(dot);
		while (pair.find())
		{
			// Each key must be ten times its value, e.g. 120=12.
			assertEquals(pair.group(1), Integer.parseInt(pair.group(2)) * 10 + "");
			keys.add(Integer.parseInt(pair.group(2)));
		}
		// Sorted values equal to 1..80 prove no mapping is missing or printed twice.
		Collections.sort(keys);
		assertEquals(80, keys.size());
		for (int i = 0; i < 80; i++)
			assertEquals(i + 1, (int) keys.get(i));
		// each group but the root is the child of one edge
		int groups = dot.split("label=").length - 1;
		assertTrue(dot, tree.height >= 3 && groups > 3);
		// A tree of g groups has g - 1 edges, e.g. 10 labels need 9 arrows.
		assertEquals(dot, groups - 1, dot.split("->").length - 1);
	}

	public void testRangeQueryPushesValuesInKeyOrder()
	{
		BTree tree = shuffledTree(200);

		// Keys 40, 50, 60, 70 and 80 fall in 35..81, giving values 4..8.
		assertEquals(List.of(4, 5, 6, 7, 8), rangeQuery(tree, 35, 81));
		// 10..2000 spans every key, and values 1..200 in order show results arrive sorted by key.
		List<Integer> all = rangeQuery(tree, 10, 2000);
		assertEquals(200, all.size());
		for (int i = 0; i < 200; i++)
			assertEquals(i + 1, (int) all.get(i));
	}

	public void testRangeQueryWithoutKeysPushesNothing()
	{
		BTree tree = shuffledTree(200);

		// 31..39 falls between keys 30 and 40; 2001..3000 lies above the largest key, 2000.
		assertEquals(List.of(), rangeQuery(tree, 31, 39));
		assertEquals(List.of(), rangeQuery(tree, 2001, 3000));
	}

	public void testPointQueryFindsValuesSpanningLeavesAndLeafGroups()
	{
		BTree tree = new BTree(2, 2);
		tree.insert(1, -1);
		tree.insert(9, -9);
		List<Integer> values = new ArrayList<Integer>();
		for (int value = 0; value < 40; value++)
		{
			// Forty values under one key overflow many two-entry leaves, so the duplicates span
			// leaves and leaf groups.
			tree.insert(5, value);
			values.add(value);
		}

		assertTrue("height " + tree.height, tree.height >= 3);
		List<Integer> found = pointQuery(tree, 5);
		// Order among values of one key is not asserted, so both sides are compared sorted.
		Collections.sort(found);
		assertEquals(values, found);
		assertEquals(List.of(-1), pointQuery(tree, 1));
		assertEquals(List.of(-9), pointQuery(tree, 9));
		assertEquals(List.of(), pointQuery(tree, 6));
	}

	public void testDeleteRemovesAllValuesOfTheKeyOnly()
	{
		BTree tree = shuffledTree(200);
		for (int value = 0; value < 30; value++)
			tree.insert(500, value);

		// 200 + 30 = 230 mappings; key 500 holds 31 (value 50 plus the thirty), so deleting it and
		// 40 leaves 198.
		tree.delete(500);
		tree.delete(40);
		assertEquals(List.of(), pointQuery(tree, 500));
		assertEquals(List.of(), pointQuery(tree, 40));
		assertEquals(List.of(49), pointQuery(tree, 490));
		assertEquals(List.of(51), pointQuery(tree, 510));
		assertEquals(List.of(3, 5), rangeQuery(tree, 30, 50));
		assertEquals(198, tree.size());

		// 505 is absent, so the counter sees nothing and size stays unchanged.
		tree.delete(505);
		assertEquals(198, tree.size());
		assertEquals(198, rangeQuery(tree, 10, 2000).size());

		BTree single = new BTree(2, 2);
		single.insert(3, 1);
		assertFalse(single.root.isEmpty());
		// The root object remains after its last mapping goes; only its emptiness changes.
		single.delete(3);
		assertTrue(single.root.isEmpty());
	}

	public void testNodeWithoutKeysIsNotDescended()
	{
		NodeGroup node = new NodeGroup(2, new NodeGroupArrayMap(8));
		Collector collector = new Collector();

		node.get(0, 5, collector);
		node.queryRange(0, 1, 9, collector);
		node.remove(0, 5, CSBTreeConstants.ALL_MAPPINGS, Integer.MIN_VALUE, Integer.MAX_VALUE);
		// Reads the field directly so no count of end signals is asserted across the three calls.
		assertEquals(List.of(), collector.values);
	}

	/** Values are key * 10000 + n, so that the key order of a range query can be checked. */
	public void testRandomInsertsAndDeletesAgreeWithTreeMap()
	{
		Random random = new Random(42);
		BTree tree = new BTree(2, 2);
		TreeMap<Integer, List<Integer>> expected = new TreeMap<Integer, List<Integer>>();
		int count = 0;
		for (int n = 0; n < 3000; n++)
		{
			int key = random.nextInt(30);
			if (random.nextInt(5) == 0)
			{
				tree.delete(key);
				List<Integer> deleted = expected.remove(key);
				// Deleting an absent key yields null, matching the tree subtracting zero.
				count -= (deleted == null) ? 0 : deleted.size();
			} else
			{
				// value / 10000 recovers the key, e.g. 70123 -> 7.
				tree.insert(key, key * 10000 + n);
				expected.computeIfAbsent(key, k -> new ArrayList<Integer>()).add(key * 10000 + n);
				count++;
			}
		}

		assertEquals(count, tree.size());
		// Keys -1 and 30 are never inserted, checking misses at both ends.
		for (int key = -1; key <= 30; key++)
		{
			List<Integer> found = pointQuery(tree, key);
			Collections.sort(found);
			assertEquals("key " + key, expected.getOrDefault(key, List.of()), found);
		}
		for (int lowKey = -1; lowKey <= 30; lowKey += 3)
		{
			int highKey = lowKey + random.nextInt(10);
			List<Integer> found = rangeQuery(tree, lowKey, highKey);
			List<Integer> want = new ArrayList<Integer>();
			for (List<Integer> values : expected.subMap(lowKey, true, highKey, true).values())
				want.addAll(values);
			for (int i = 1; i < found.size(); i++)
				assertTrue(found.get(i - 1) / 10000 <= found.get(i) / 10000);
			Collections.sort(found);
			Collections.sort(want);
			assertEquals(lowKey + ".." + highKey, want, found);
		}
	}
}
