package core.csbtree;

import java.io.OutputStream;
import java.io.PrintStream;

import util.IntPushOperator;

/**
 * Leaves of at most 2 * k_star entries kept side by side in one LeafGroupArrayMap; groups are
 * chained through nextLeafGroup in key order.
 */
public class LeafGroup implements CSBTreeNode
{

	protected int k;
	protected int k_star;
	protected LeafGroupArrayMap entries;
	protected LeafGroup nextLeafGroup;

	/**
	 * Instantiates a new leaf group.
	 * 
	 * @param k
	 *            the branching/degree factor
	 * @param k_star
	 *            the leaf upper bound
	 * @param entries
	 *            the entries
	 */
	public LeafGroup(int k, int k_star, LeafGroupArrayMap entries)
	{
		this.k = k;
		this.k_star = k_star;
		this.entries = entries;
		nextLeafGroup = null;
	}

	/**
	 * Instantiates a new leaf group with an empty entry map of 2 * k_star slots.
	 * 
	 * @param k
	 *            the k (branching/degree factor)
	 * @param k_star
	 *            the k_star (leaf upper bound)
	 */
	public LeafGroup(int k, int k_star)
	{
		this(k, k_star, new LeafGroupArrayMap(2 * k_star));
	}

	public SplitInfo add(int index, int key, int value, boolean isParentNodeFull, int lowKey, int highKey,
			LeafCarrier leafCarrier)
	{

		// Leaf number is index + 1. true means the key falls past this group's end.
		boolean continueSearch = entries.tryAdd(index + 1, key, value);

		LeafGroup currentLeafGroup = this;
		// Keys below highKey still belong to this subtree, so following groups that start below it
		// may take the key.
		while ((continueSearch) && (currentLeafGroup.nextLeafGroup != null)
				&& (currentLeafGroup.nextLeafGroup.entries.keys[0] < highKey))
		{
			continueSearch = currentLeafGroup.nextLeafGroup.entries.tryAdd(key, value);
			currentLeafGroup = currentLeafGroup.nextLeafGroup;
		}

		if (continueSearch)
		{
			// current leaf doesn't accept key --> send to rightmost leaf
			int leafNumber = currentLeafGroup.entries.leaves();
			// The position is one past the last used slot of the last leaf, so the pair is
			// appended.
			currentLeafGroup.entries.addAtPos(
					key,
					value,
					leafNumber,
					2 * k_star * (currentLeafGroup.entries.leaves() - 1)
							+ currentLeafGroup.entries.size(leafNumber));
		}

		// update the carried leaf --> need this information to "iterate" to the next matching key
		if (leafCarrier != null)
			leafCarrier.carriedLeaf = currentLeafGroup;

		// Only leaf index + 1 of the accepting group is checked; at 2k* entries it is split in
		// half.
		if (currentLeafGroup.entries.size(index + 1) >= 2 * k_star)
		{
			SplitInfo splitInfo = currentLeafGroup.split(index + 1);

			// The parent node has no room for another pivot, so the group splits too and the new
			// group goes up for the parent to link.
			if (isParentNodeFull)
			{
				// split the entire leaf group
				return currentLeafGroup.split(splitInfo);
			} else
				return splitInfo;
		}

		return null;
	}

	private SplitInfo split(int leafNumber)
	{
		entries.split(leafNumber);

		int newLeafFirstIndex = entries.indexOf(leafNumber + 1, 1);

		return new SplitInfo(this, entries.keys[newLeafFirstIndex], null);
	}

	private SplitInfo split(SplitInfo splitInfo)
	{
		// split this leaf group and link the new group after it
		LeafGroup newLeafGroup = new LeafGroup(k, k_star, entries.split());

		// The new group takes over the old successor, keeping the chain in key order.
		newLeafGroup.nextLeafGroup = nextLeafGroup;
		nextLeafGroup = newLeafGroup;

		return new SplitInfo(this, splitInfo.pivot, newLeafGroup);
	}

	public void remove(int index, int key, int value, int lowKey, int highKey)
	{
		boolean continueSearch = entries.remove(index + 1, key, value);

		LeafGroup currentLeafGroup = this;

		// Unlike add, this also visits a group whose first key equals highKey, so entries with
		// that key are removed there too.
		while ((continueSearch) && (currentLeafGroup.nextLeafGroup != null)
				&& (currentLeafGroup.nextLeafGroup.entries.keys[0] <= highKey))
		{
			continueSearch = currentLeafGroup.nextLeafGroup.entries.remove(key, value);

			if (currentLeafGroup.nextLeafGroup.entries.size() == 0)
			{
				currentLeafGroup.nextLeafGroup = currentLeafGroup.nextLeafGroup.nextLeafGroup;
			} else
				currentLeafGroup = currentLeafGroup.nextLeafGroup;
		}
	}

	public void get(int index, int key, IntPushOperator results)
	{
		// On CONTINUE_WITH_BINSEARCH the next group searches for key from its first leaf; on
		// CONTINUE_WITH_SCAN it reads from position 0.
		int continueSearch = entries.get(index + 1, key, results);

		LeafGroup currentLeafGroup = nextLeafGroup;

		while ((continueSearch != LeafGroupArrayMap.STOP) && (currentLeafGroup != null))
		{
			// first time, try binsearch
			if (continueSearch == LeafGroupArrayMap.CONTINUE_WITH_BINSEARCH)
				continueSearch = currentLeafGroup.entries.get(key, results);

			else
				continueSearch = currentLeafGroup.entries.continueGet(0, key, results);

			currentLeafGroup = currentLeafGroup.nextLeafGroup;
		}

		// Called once after the walk, also when nothing matched.
		results.thatsallfolks();
	}

	public void queryRange(int index, int lowKey, int highKey, IntPushOperator results)
	{
		// Only lowKey picks the starting leaf; the walk then runs right until a key above highKey.
		int continueSearch = entries.queryRange(index + 1, lowKey, highKey, results);

		LeafGroup currentLeafGroup = nextLeafGroup;

		while ((continueSearch != LeafGroupArrayMap.STOP) && (currentLeafGroup != null))
		{
			// first time, try binsearch
			if (continueSearch == LeafGroupArrayMap.CONTINUE_WITH_BINSEARCH)
				continueSearch = currentLeafGroup.entries.queryRange(lowKey, highKey, results);

			else
				continueSearch = currentLeafGroup.entries.continueScan(0, highKey, results);

			currentLeafGroup = currentLeafGroup.nextLeafGroup;
		}

		results.thatsallfolks();
	}

	/* (non-Javadoc)
	 * @see core.csbtree.CSBTreeNode#isEmpty()
	 */
	public boolean isEmpty()
	{
		return (entries.getKeyNumber() == 0);
	}

	/* (non-Javadoc)
	 * @see core.csbtree.CSBTreeNode#isFull(int)
	 */
	public boolean isFull(int index)
	{
		return (entries.currentLeafSize[index] == (2 * k_star));
	}

	/* (non-Javadoc)
	 * @see core.csbtree.CSBTreeNode#isLeaf()
	 */
	@Override
	public boolean isLeaf()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see core.csbtree.CSBTreeNode#toDot(java.io.OutputStream)
	 */
	public void toDot(OutputStream dest)
	{
		new PrintStream(dest).println("n" + hashCode() + " [shape=record, label=\"" + entries + "\"];");
	}

}
