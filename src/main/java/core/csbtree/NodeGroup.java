/*
 * Holds an inner level of the tree as a group of nodes sharing one NodeGroupArrayMap, where node
 * `index` keeps its pivot keys in a slot range of stride 4 * k and has a child group in
 * nodes[index]. Every operation finds the key's interval in that node, narrows the low/high bounds
 * to the neighbouring pivots, turns the absolute position into a member index of the child group
 * and recurses. Insertion passes SplitInfo back up: a bare pivot is put into this node, while a
 * returned right node makes this node split and, when the parent's node is also full, the whole
 * group.
 */
package core.csbtree;

import java.io.OutputStream;
import java.io.PrintStream;

import util.IntPushOperator;

public class NodeGroup implements CSBTreeNode
{

	/**
	 * Node capacity factor: a node holds at most 4 * k keys, and node i's slot range starts at i *
	 * 4 * k.
	 */
	protected int k;
	protected NodeGroupArrayMap entries;

	/** A node group without entries */
	protected static final NodeGroup NULL = new NodeGroup(0, null);

	/**
	 * Instantiates a new node group.
	 * 
	 * @param k
	 *            the k
	 * @param entries
	 *            the entries
	 */
	public NodeGroup(int k, NodeGroupArrayMap entries)
	{
		this.k = k;
		this.entries = entries;
	}

	/**
	 * Instantiates a new node group holding a single child.
	 * 
	 * @param child
	 *            the child
	 * @param pivot
	 *            the pivot
	 * @param k
	 *            the k
	 */
	public NodeGroup(CSBTreeNode child, int pivot, int k)
	{
		this.k = k;
		// Node 0 starts with exactly one key, the pivot, and the given child group.
		this.entries = new NodeGroupArrayMap(4 * k);
		entries.nodes[0] = child;
		entries.keys[0] = pivot;
		entries.currentSizes[0] = 1;
	}

	public SplitInfo add(int index, int key, int value, boolean isParentNodeFull, int lowKey, int highKey,
			LeafCarrier leafCarrier)
	{
		int pos = entries.getIntervalPosition(key, index);

		CSBTreeNode next = entries.nodes[index];

		// The child inherits lowKey only at absolute position 0, and inherits highKey only when
		// pos lies just past this node's last key (index * 4 * k + size); otherwise the
		// neighbouring pivots bound it.
		int newLowKey = (pos == 0) ? lowKey : entries.keys[pos - 1];
		int newHighKey =
				(pos == index * 4 * k + entries.currentSizes[index]) ? highKey
						: entries.keys[pos];

		// With k = 2 and index 1, pos 11 gives child index 3, but pos 16 would wrap to 0 under the
		// modulo, so it is mapped to 8 instead.
		int newIndex = pos % (4 * k);

		if (pos == (index + 1) * 4 * k)
			newIndex = 4 * k;

		// The fullness of this node tells a child that splits whether it must also split its whole
		// group.
		SplitInfo splitInfo = next.add(newIndex, key, value, entries.isNodeFull(index), newLowKey, newHighKey,
				leafCarrier);

		if (splitInfo != null)
		{
			// A right node means the child group itself split, so this node takes a new child and
			// may split in turn.
			if (splitInfo.rightNode != null)
			{
				return split(splitInfo.pivot, splitInfo.rightNode, isParentNodeFull, index);
			}

			// Only a member of the child group split, so the pivot just goes into this node at the
			// same slot offset.
			entries.put(splitInfo.pivot, pos % (4 * k), index);
		}

		return null;
	}

	private SplitInfo split(int pivot, CSBTreeNode rightchild, boolean isParentNodeFull, int index)
	{
		int pos = entries.getIntervalPosition(pivot, index);

		// splitNode returns the pivot that must move up to the parent.
		int nextPivot = entries.splitNode(pivot, pos, index, rightchild);

		// don't do a group split if not necessary
		if (!isParentNodeFull)
			return new SplitInfo(this, nextPivot, null);

		// The parent's node is full, so the group is split too and the new group goes up as the
		// right node.
		NodeGroup newNode = new NodeGroup(k, entries.splitNodeGroup());

		return new SplitInfo(this, nextPivot, newNode);
	}

	public void remove(int index, int key, int value, int lowKey, int highKey)
	{
		int pos = entries.getIntervalPosition(key, index);
		CSBTreeNode next = entries.nodes[index];

		int newIndex = pos % (4 * k);

		if (pos == (index + 1) * 4 * k)
			newIndex = 4 * k;

		// A position of -1 or a missing child ends the descent without touching any leaf.
		if ((next != null) && (pos != -1))
		{
			int newLowKey = (pos == 0) ? lowKey : entries.keys[pos - 1];
			int newHighKey =
					(pos == index * 4 * k + entries.currentSizes[index]) ? highKey
							: entries.keys[pos];

			next.remove(newIndex, key, value, newLowKey, newHighKey);
		}
	}

	public void get(int index, int key, IntPushOperator results)
	{
		int pos = entries.getIntervalPosition(key, index);
		CSBTreeNode next = entries.nodes[index];

		int newIndex = pos % (4 * k);
		if (pos == (index + 1) * 4 * k)
			newIndex = 4 * k;

		if ((next != null) && (pos != -1))
			next.get(newIndex, key, results);

		return;
	}

	public void queryRange(int index, int lowKey, int highKey, IntPushOperator results)
	{
		// Descent follows lowKey only; the leaf level then scans forward to highKey across leaf
		// groups.
		int pos = entries.getIntervalPosition(lowKey, index);
		CSBTreeNode next = entries.nodes[index];

		int newIndex = pos % (4 * k);
		if (pos == (index + 1) * 4 * k)
			newIndex = 4 * k;

		if ((next != null) && (pos != -1))
			next.queryRange(newIndex, lowKey, highKey, results);

		return;
	}

	/* (non-Javadoc)
	 * @see core.csbtree.CSBTreeNode#isLeaf()
	 */
	@Override
	public boolean isLeaf()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see core.csbtree.CSBTreeNode#isEmpty()
	 */
	public boolean isEmpty()
	{
		if (entries.numberOfNodes == 0)
			return true;

		return false;
	}

	/* (non-Javadoc)
	 * @see core.csbtree.CSBTreeNode#toDot(java.io.OutputStream)
	 */
	public void toDot(OutputStream dest)
	{
		PrintStream out = new PrintStream(dest);
		StringBuffer label = new StringBuffer();
		// Keys are comma-separated within a node and nodes are separated by " | ", as in the leaf
		// labels.
		for (int i = 0; i < entries.numberOfNodes; i++)
		{
			if (i > 0)
				label.append(" | ");
			for (int j = 0; j < entries.currentSizes[i]; j++)
				label.append((j > 0 ? ", " : "") + entries.keys[i * entries.m + j]);
		}
		out.println("n" + hashCode() + " [shape=record, label=\"" + label + "\"];");

		// an edge to the child group of each node, then the child group itself
		for (int i = 0; i < entries.numberOfNodes; i++)
		{
			out.println("n" + hashCode() + " -> n" + entries.nodes[i].hashCode() + ";");
			entries.nodes[i].toDot(dest);
		}
	}

	/**
	 * Checks if is full.
	 * 
	 * @param index
	 *            the index
	 * 
	 * @return true, if is full
	 */
	public boolean isFull(int index)
	{
		return (entries.currentSizes[index] == (4 * k));
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "[" + entries.toString() + "]";
	}

}
