package core.btree;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;
import test.ExampleUsageApp;
import util.IntPushOperator;

public class BTreeTest extends TestCase
{

	/** Collects the values pushed to it. */
	static class Collector implements IntPushOperator
	{
		List<Integer> values = new ArrayList<Integer>();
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
	}

	static List<Integer> pointQuery(BTree tree, int key)
	{
		Collector collector = new Collector();
		tree.pointQuery(key, collector);
		assertEquals(1, collector.finished);
		return collector.values;
	}

	public void testExampleUsageAppPrintsStats()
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
		int before = output.indexOf("mappings = 0");
		assertTrue(output, before >= 0 && output.indexOf("mappings = 2") > before);
	}

	public void testInsertSplitsAllLevelsAndFindsEachKey()
	{
		BTree tree = new BTree(2, 2);
		List<Integer> keys = new ArrayList<Integer>();
		for (int key = 0; key < 500; key++)
			keys.add(key * 3);
		Collections.shuffle(keys, new Random(7));
		for (int key : keys)
			tree.insert(key, key + 1);

		assertTrue("height " + tree.height, tree.height >= 3);
		assertEquals(500, tree.size());
		for (int key : keys)
			assertEquals(List.of(key + 1), pointQuery(tree, key));
		assertEquals(List.of(), pointQuery(tree, 4));
	}

}
