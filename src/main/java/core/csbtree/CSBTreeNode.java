/*
 * Declares the operations shared by inner node groups and leaf groups: point and range lookup,
 * insertion that reports splits upward, removal, fullness checks and DOT output, each aimed at one
 * member of a group by index.
 */
package core.csbtree;

import java.io.OutputStream;

import util.IntPushOperator;

public interface CSBTreeNode
{

	boolean isLeaf();

	void get(int index, int key, IntPushOperator results);

	void queryRange(int index, int lowKey, int highKey, IntPushOperator results);

	SplitInfo add(int index, int key, int value, boolean isParentNodeFull, int lowKey, int highKey,
			LeafCarrier leafCarrier);

	void remove(int index, int key, int value, int lowKey, int highKey);

	boolean isFull(int index);

	boolean isEmpty();

	void toDot(OutputStream dest);

}
