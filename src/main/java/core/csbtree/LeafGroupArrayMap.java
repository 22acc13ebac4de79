package core.csbtree;

import util.IntPushOperator;

/**
 * Leaf n (1-based) owns slots (n - 1) * two_k_star to n * two_k_star - 1, and uses
 * currentLeafSize[n - 1] of them from its start. Keys ascend across the used slots.
 */
public class LeafGroupArrayMap
{
	protected int currentGroupSize;
	protected int[] currentLeafSize;

	/**
	 * One past the last used slot of the last leaf: (leaves - 1) * two_k_star plus its size. Only
	 * changes to the last leaf move it.
	 */
	protected int currentSize;

	protected int two_k_star;

	protected int[] keys;
	protected int[] values;

	protected static final int STOP = 0;
	protected static final int CONTINUE_WITH_BINSEARCH = 1;
	protected static final int CONTINUE_WITH_SCAN = 2;

	/**
	 * Searches a[from..to] inclusive. A match returns the leftmost equal index, else -(insertion
	 * point + 1): for a = 1, 3, 3, 3, 5, key 3 gives 1 and key 4 gives -5.
	 */
	public static int binarySearch(int[] a, int key, int from, int to)
	{
		int low = from;
		int high = to;

		while (low <= high)
		{
			final int mid = (low + high) >> 1;
			final long midVal = a[mid];

			if (midVal < key)
				low = mid + 1;
			else if (midVal > key)
				high = mid - 1;
			else
			{
				int pos;

				for (pos = mid - 1; pos >= from && a[pos] == key; pos--)
					;
				return pos + 1;
			}
		}
		return -(low + 1); // key not found.
	}

	public LeafGroupArrayMap(int n)
	{
		this.currentGroupSize = 0;
		this.currentSize = 0;
		this.two_k_star = n; // 2k* is the size of a single node

		keys = new int[two_k_star];
		values = new int[two_k_star];
		currentLeafSize = new int[1];
		currentGroupSize = two_k_star;
	}

	/**
	 * Returns true when the key belongs past this group's end and the next group should try; false
	 * once stored. A full leaf hands the key to the following leaf.
	 */
	public boolean tryAdd(int leafNumber, int key, int value)
	{
		int leafStartPosition = (leafNumber - 1) * two_k_star;
		int leafEndPosition = leafStartPosition + currentLeafSize[leafNumber - 1] - 1;

		// always the first key to be inserted / splitted as leftmost leaf
		if (currentLeafSize[leafNumber - 1] == 0)
		{
			keys[leafStartPosition] = key;
			values[leafStartPosition] = value;
			currentLeafSize[leafNumber - 1]++;

			if (leafNumber == currentLeafSize.length)
				this.currentSize++; // update the total size
			return false;
		}

		int pos = binarySearch(keys, key, leafStartPosition, leafEndPosition);

		if (pos < 0)
			pos = -(pos + 1);

		// proceed just after existing/non-existing key
		for (; (pos <= leafEndPosition) && (keys[pos] <= key); pos++)
			;

		// first case: key inserted after the end of this group
		// -> ask for next search
		if (pos == currentGroupSize)
			return true;

		// second case: key inserted at the end of the current leaf
		// -> rerun this method (it's hacky, but easy) on next leaf :)
		if (pos == leafNumber * two_k_star)
			return tryAdd(leafNumber + 1, key, value);

		// third case: insert inside the current leaf
		addAtPos(key, value, leafNumber, pos);

		return false;
	}

	public boolean tryAdd(int key, int value)
	{
		return tryAdd(1, key, value);
	}

	/**
	 * Both arguments are 1-based: with two_k_star 4, indexOf(2, 1) is slot 4.
	 */
	public int indexOf(int leafNumber, int position)
	{
		return two_k_star * (leafNumber - 1) + position - 1;
	}

	public int leaves()
	{
		return currentLeafSize.length;
	}

	public int size()
	{
		return currentGroupSize;
	}

	public int size(int leafNumber)
	{
		return currentLeafSize[leafNumber - 1];
	}

	public int getKeyNumber()
	{
		int count = 0;

		for (int i = 0; i < currentLeafSize.length; i++)
			count += currentLeafSize[i];

		return count;
	}

	/**
	 * The leaf needs a free slot, or the shift runs into the next leaf's first slot. A pos past
	 * the last used slot appends.
	 */
	public void addAtPos(int key, int value, int leafNumber, int pos)
	{
		int leafLastIndex = indexOf(leafNumber, currentLeafSize[leafNumber - 1]);

		// key to be added in the middle
		if (pos <= leafLastIndex)
		{
			System.arraycopy(this.keys, pos, this.keys, pos + 1, leafLastIndex - pos + 1);
			System.arraycopy(this.values, pos, this.values, pos + 1, leafLastIndex - pos + 1);

			currentLeafSize[leafNumber - 1]++;
			if (leafNumber == currentLeafSize.length)
				this.currentSize++; // update the total size

			this.keys[pos] = key;
			this.values[pos] = value;
		}
		// key to be added at the end of the array
		else
		{
			this.keys[leafLastIndex + 1] = key;
			this.values[leafLastIndex + 1] = value;

			currentLeafSize[leafNumber - 1]++;
			if (leafNumber == currentLeafSize.length)
				this.currentSize++; // update the total size
		}
	}

	/**
	 * Splits a full leaf and shifts later leaves one leaf right. With two_k_star 4 and leaf 1 =
	 * 10, 20, 30, 40, leaf 1 keeps 10, 20 and new leaf 2 gets 30, 40.
	 */
	public void split(int leafNumber)
	{
		int leafEnd = indexOf(leafNumber, currentLeafSize[leafNumber - 1]);
		int mid = indexOf(leafNumber, currentLeafSize[leafNumber - 1] / 2 + 1);

		int[] newkeys = new int[currentGroupSize + two_k_star];
		int[] newvalues = new int[currentGroupSize + two_k_star];
		int[] newCurrentLeafSize = new int[leaves() + 1];

		System.arraycopy(this.keys, 0, newkeys, 0, mid);
		// leafEnd + 1 is the next leaf's first slot only because the leaf is full.
		System.arraycopy(this.keys, mid, newkeys, leafEnd + 1, two_k_star - mid % two_k_star);
		System.arraycopy(this.keys, leafEnd + 1, newkeys, leafEnd + 1 + two_k_star, currentGroupSize - leafEnd - 1);

		System.arraycopy(this.values, 0, newvalues, 0, mid);
		System.arraycopy(this.values, mid, newvalues, leafEnd + 1, two_k_star - mid % two_k_star);
		System.arraycopy(this.values, leafEnd + 1, newvalues, leafEnd + 1 + two_k_star, currentGroupSize - leafEnd - 1);

		System.arraycopy(currentLeafSize, 0, newCurrentLeafSize, 0, leafNumber - 1);
		System.arraycopy(currentLeafSize, leafNumber, newCurrentLeafSize, leafNumber + 1, leaves() - leafNumber);

		newCurrentLeafSize[leafNumber - 1] = currentLeafSize[leafNumber - 1] / 2;
		newCurrentLeafSize[leafNumber] =
				(currentLeafSize[leafNumber - 1] - currentLeafSize[leafNumber - 1] / 2);

		this.keys = newkeys;
		this.values = newvalues;
		this.currentLeafSize = newCurrentLeafSize;
		this.currentSize = currentGroupSize + currentLeafSize[currentLeafSize.length - 1];
		// update the group size after the split
		this.currentGroupSize += two_k_star;
	}

	/**
	 * Leaves from midLeaf on move to a new map: 4 leaves split 2 and 2, 5 split 3 and 2. Needs at
	 * least two leaves so each half keeps one.
	 */
	public LeafGroupArrayMap split()
	{
		int midLeaf = (leaves() + 3) / 2;
		int mid = indexOf(midLeaf, 1);

		LeafGroupArrayMap newMap = new LeafGroupArrayMap(two_k_star);
		newMap.currentLeafSize = new int[leaves() - midLeaf + 1];
		newMap.keys = new int[currentGroupSize - mid];
		newMap.values = new int[currentGroupSize - mid];

		System.arraycopy(keys, mid, newMap.keys, 0, currentSize - mid);
		System.arraycopy(values, mid, newMap.values, 0, currentSize - mid);
		System.arraycopy(currentLeafSize, midLeaf - 1, newMap.currentLeafSize, 0, leaves() - midLeaf + 1);

		newMap.currentGroupSize = (leaves() - midLeaf + 1) * two_k_star;
		newMap.currentSize =
				newMap.currentGroupSize - two_k_star
						+ newMap.currentLeafSize[newMap.currentLeafSize.length - 1];

		int[] newKeys = new int[(midLeaf - 1) * two_k_star];
		int[] newValues = new int[(midLeaf - 1) * two_k_star];
		int[] newCurrentLeafSize = new int[midLeaf - 1];

		System.arraycopy(keys, 0, newKeys, 0, mid);
		System.arraycopy(values, 0, newValues, 0, mid);
		System.arraycopy(currentLeafSize, 0, newCurrentLeafSize, 0, midLeaf - 1);

		keys = newKeys;
		values = newValues;
		currentLeafSize = newCurrentLeafSize;

		this.currentGroupSize = (midLeaf - 1) * two_k_star;
		this.currentSize =
				currentGroupSize - two_k_star
						+ currentLeafSize[currentLeafSize.length - 1];

		return newMap;
	}

	/**
	 * Remove key/value.
	 * 
	 * @param leafNumber
	 *            the leaf number
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @return true if search must continue into next leaf group
	 */
	public boolean remove(int leafNumber, int key, int value)
	{
		if (currentGroupSize == 0)
			return true;

		int leafStartPosition = (leafNumber - 1) * two_k_star;
		int leafEndPosition = leafStartPosition + currentLeafSize[leafNumber - 1] - 1;

		int pos = binarySearch(keys, key, leafStartPosition, leafEndPosition);

		if (pos < 0)
		{
			pos = -(pos + 1);

			// For the last leaf leafEndPosition + 1 equals currentSize, so the next-leaf recursion
			// below runs only for earlier leaves.
			if (pos == currentSize)
				// key lies beyond this group, continue with the next one
				return true;

			if (pos == (leafEndPosition + 1))
			// try the next for duplicates split . . .
				return remove(leafNumber + 1, key, value);

			return true;
		}

		int firstOccurrence = -1;

		for (; (pos <= leafEndPosition) && (keys[pos] == key); pos++)
		// MinInt means all mappings with key, otherwise search for value
			if (value == Integer.MIN_VALUE)
			{
				if (firstOccurrence == -1)
					firstOccurrence = pos;
			} else if (values[pos] == value)
			{
				firstOccurrence = pos;
				break;
			}

		int lastOccurrence;
		if ((value == Integer.MIN_VALUE))
			lastOccurrence = (pos - 1);
		else
			lastOccurrence = firstOccurrence;

		// Removing one given value ends the search; otherwise it goes on only if the run of key
		// reached the leaf end, as copies may sit in the next leaf.
		boolean continueSearch = (value != Integer.MIN_VALUE && firstOccurrence != -1) ? false
				: pos == leafEndPosition + 1;

		if (firstOccurrence != -1)
		{
			System.arraycopy(this.keys, lastOccurrence + 1, this.keys, firstOccurrence,
					leafEndPosition - lastOccurrence);
			System.arraycopy(this.values, lastOccurrence + 1, this.values, firstOccurrence,
					leafEndPosition - lastOccurrence);

			currentLeafSize[leafNumber - 1] -= lastOccurrence - firstOccurrence + 1;
			if (leafNumber == currentLeafSize.length)
				this.currentSize -= lastOccurrence - firstOccurrence + 1;
		}

		// the key may go on in the next leaf of this group
		if (continueSearch && (leafNumber < leaves()))
			return remove(leafNumber + 1, key, value);

		return continueSearch;
	}

	public boolean remove(int key, int value)
	{
		return remove(1, key, value);
	}

	public int get(int leafNumber, int key, IntPushOperator results)
	{
		int leafStartPosition = (leafNumber - 1) * two_k_star;
		int leafEndPosition = leafStartPosition + currentLeafSize[leafNumber - 1] - 1;

		if (currentSize == 0)
			return CONTINUE_WITH_BINSEARCH;

		// search into next leaf, the last one lets the leaf group go on into the next group
		if ((currentLeafSize[leafNumber - 1] == 0) && (leafNumber < leaves()))
			return get(leafNumber + 1, key, results);

		int pos = binarySearch(keys, key, leafStartPosition, leafEndPosition);

		if (pos < 0)
		{
			pos = -(pos + 1);

			// As in remove, leaving the last leaf means going to the next group.
			if (pos == currentSize)
				return CONTINUE_WITH_BINSEARCH;

			// search into next leaf
			if (pos == (leafEndPosition + 1))
				return get(leafNumber + 1, key, results);
			else
				return STOP;
		}

		return continueGet(pos, key, results);
	}

	public int get(int key, IntPushOperator results)
	{
		return get(1, key, results);
	}

	/**
	 * Steps over the unused entries at the end of a leaf (and over empty leaves).
	 * 
	 * @param pos
	 *            the position
	 * @return the first used position from pos on, or currentSize
	 */
	private int skipUnused(int pos)
	{
		// While pos is past the used part of its leaf, jump to the next leaf's start: two_k_star
		// 4, sizes 2, 3 turn pos 2 into 4.
		while ((pos < currentSize) && (pos % two_k_star >= currentLeafSize[pos / two_k_star]))
			pos = (pos / two_k_star + 1) * two_k_star;
		return pos;
	}

	public int continueGet(int pos, int key, IntPushOperator results)
	{
		int i = skipUnused(pos);
		for (; (i < currentSize) && (this.keys[i] == key); i = skipUnused(i + 1))
		{
			results.pass(this.values[i]);
		}

		// At the group end copies of key may open the next group, so it scans on from position 0.
		return i == currentSize ? CONTINUE_WITH_SCAN : STOP;
	}

	public int queryRange(int leafNumber, int lowKey, int highKey, IntPushOperator results)
	{
		int leafStartPosition = (leafNumber - 1) * two_k_star;
		int leafEndPosition = leafStartPosition + currentLeafSize[leafNumber - 1] - 1;

		if (currentSize == 0)
			return CONTINUE_WITH_BINSEARCH;

		// search into next leaf, the last one lets the leaf group go on into the next group
		if ((currentLeafSize[leafNumber - 1] == 0) && (leafNumber < leaves()))
			return queryRange(leafNumber + 1, lowKey, highKey, results);

		// A lowKey past this leaf's entries yields its end, and skipUnused moves the scan to the
		// next leaf.
		int pos = binarySearch(keys, lowKey, leafStartPosition, leafEndPosition);

		if (pos < 0)
			pos = -(pos + 1);

		return continueScan(pos, highKey, results);
	}

	public int queryRange(int lowKey, int highKey, IntPushOperator results)
	{
		return queryRange(1, lowKey, highKey, results);
	}

	public int continueScan(int pos, int highKey, IntPushOperator results)
	{
		int i = skipUnused(pos);
		boolean returnedSomething = false;
		for (; (i < currentSize) && (this.keys[i] <= highKey); i = skipUnused(i + 1))
		{
			results.pass(this.values[i]);
			returnedSomething = true;
		}

		// No lower bound check: the scan starts at or after lowKey and later groups hold no
		// smaller keys. Reaching the end with nothing passed makes the next group search for
		// lowKey itself.
		return i == currentSize ? (returnedSomething ? CONTINUE_WITH_SCAN
				: CONTINUE_WITH_BINSEARCH) : STOP;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = skipUnused(0), next; i < currentSize; i = next)
		{
			sb.append(keys[i] + "=");
			sb.append(values[i]);
			// the leaves are told apart by " | "
			next = skipUnused(i + 1);
			if (next < currentSize)
				sb.append(next / two_k_star == i / two_k_star ? ", " : " | ");
		}
		return sb.toString();
	}
}
