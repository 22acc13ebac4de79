/*
 * Bundles a split result: left node, pivot key and right node.
 */
package core.csbtree;

public class SplitInfo {
	CSBTreeNode leftNode, rightNode;

	public int pivot;

	public SplitInfo(CSBTreeNode leftNode, int pivot, CSBTreeNode rightNode) {
		this.leftNode = leftNode;
		this.pivot = pivot;
		this.rightNode = rightNode;
	}

}
