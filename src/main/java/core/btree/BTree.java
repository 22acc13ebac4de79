package core.btree;

import java.io.OutputStream;
import java.io.PrintStream;

import util.IntPushOperator;
import util.Map;
import core.csbtree.CSBTreeConstants;
import core.csbtree.CSBTreeNode;
import core.csbtree.LeafGroup;
import core.csbtree.NodeGroup;
import core.csbtree.SplitInfo;

/**
 * A CSB+-tree mapping int keys to int values, duplicates allowed.
 */
public class BTree implements Map
{

	protected int k;
	protected int k_star;
	protected CSBTreeNode root;
	protected int height = 1;
	protected long size = 0;

	/**
	 * Instantiates a new tree holding a single empty leaf group.
	 * 
	 * @param k
	 *            the branching/degree factor
	 * @param k_star
	 *            the leaf upper bound
	 */
	public BTree(int k, int k_star)
	{
		this.k = k;
		this.k_star = k_star;
		this.root = new LeafGroup(k, k_star);
	}

	public void add(int key, int value)
	{
		// the root group holds a single node (index 0) and has no parent
		SplitInfo splitInfo = root.add(0, key, value, false, Integer.MIN_VALUE, Integer.MAX_VALUE, null);

		// the root group has grown a second node or leaf --> the tree grows a level
		if (splitInfo != null)
		{
			// The old root group becomes the only child of a new node group, split at the returned
			// pivot.
			root = new NodeGroup(root, splitInfo.pivot, k);
			height++;
		}

		// Each add counts once, so duplicate keys raise the size once per value.
		size++;
	}

	public void insert(int key, int value)
	{
		add(key, value);
	}

	public void delete(int key)
	{
		// The count must be taken before remove runs, because remove does not report how many
		// mappings it dropped. For a missing key the count is zero and the size stays the same.
		Counter removed = new Counter();
		pointQuery(key, removed);

		// ALL_MAPPINGS drops every value stored under the key, and the MIN_VALUE..MAX_VALUE bounds
		// are the root's key range.
		root.remove(0, key, CSBTreeConstants.ALL_MAPPINGS, Integer.MIN_VALUE, Integer.MAX_VALUE);
		size -= removed.count;
	}

	public void pointQuery(int key, IntPushOperator operator)
	{
		root.get(0, key, operator);
	}

	public void rangeQuery(int lowKey, int highKey, IntPushOperator operator)
	{
		root.queryRange(0, lowKey, highKey, operator);
	}

	public long size()
	{
		return size;
	}

	/**
	 * Prints k, k*, the height and the number of mappings.
	 */
	public void printStats()
	{
		System.out.println("k = " + k + ", k* = " + k_star);
		System.out.println("height = " + height);
		System.out.println("mappings = " + size);
	}

	/**
	 * Writes the tree as a Graphviz digraph.
	 * 
	 * @param dest
	 *            the destination
	 */
	public void toDot(OutputStream dest)
	{
		PrintStream out = new PrintStream(dest);
		out.println("digraph BTree {");
		// The root writes straight to dest, while the header and the closing brace go through out.
		root.toDot(dest);
		out.println("}");
		out.flush();
	}

	/** Counts the values pushed to it. */
	private static class Counter implements IntPushOperator
	{
		long count = 0;

		public void pass(int element)
		{
			count++;
		}

		public void pass(int[] elements)
		{
			count += elements.length;
		}

		public void thatsallfolks()
		{
		}
	}

}
