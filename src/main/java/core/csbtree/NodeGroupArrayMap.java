package core.csbtree;

/**
 * A group of nodes sharing one flat key array: node i owns slots i*m to i*m+m-1, and only the
 * first currentSizes[i] of them hold keys.
 */
public class NodeGroupArrayMap{
	
	protected int[] keys;
	
	protected CSBTreeNode[] nodes;
	protected int[] currentSizes;
	protected int m;
	protected int numberOfNodes=0;
	
	
	/**
	 * Starts with one empty node whose entry is the NodeGroup.NULL marker.
	 */
	public NodeGroupArrayMap(int m)
	{
		this.m=m;
		keys = new int[m];
		numberOfNodes=1;
		nodes=new CSBTreeNode[1];
		currentSizes=new int[1];
		nodes[0]=NodeGroup.NULL;
		currentSizes[0]=0;
		
	}
	
	/**
	 * Searches a[from..to], both ends inclusive. A miss returns -(insertion point + 1), so it is
	 * always negative, even for insertion point 0.
	 */
	public static int binarySearch(int[] a, int key, int from, int to) {
		int low = from;
		int high = to;
		while (low <= high) {
			int mid = (low + high) >> 1;
			long midVal = a[mid];
			if (midVal < key) {
				low = mid + 1;
			} else if (midVal > key) {
				high = mid - 1;

			} else {
				return mid;
			}
		}
		return -(low + 1); // key not found.
	}

	
	
	
	/**
	 * Node entries start null and sizes start at zero; the caller fills them, as splitNodeGroup
	 * does.
	 */
	public NodeGroupArrayMap(int m,int numberOfNodes)
	{
		this.m=m;
		this.numberOfNodes=numberOfNodes;
		keys = new int[m*numberOfNodes];
		nodes=new CSBTreeNode[numberOfNodes];
		currentSizes=new int[numberOfNodes];
		
	}
	
	public int getIntervalPosition(int key,int index)
	{
		// ignore case where no elements are currently in the node
		if(currentSizes[index]==0)
			return -1;
		// the first position whose key is not smaller: the leftmost child that can hold the key
		int pos=LeafGroupArrayMap.binarySearch(keys, key, index*m, index*m+currentSizes[index]-1);
		if(pos<0)
			pos=-(pos+1);
		return pos;	
	}
	
	
	

	
	
	/**
	 * pos is relative to the node. The node must hold fewer than m keys, or the appended key lands
	 * in the next node's first slot; check isNodeFull first.
	 */
	public void put(int key,int pos,int index)
	{
		
		int indexXm=index*m;
		if (pos < currentSizes[index]) {
			// make room
			System.arraycopy(keys, indexXm + pos, keys, indexXm + pos
					+ 1, currentSizes[index] - pos);
			keys[indexXm + pos] = key;
			currentSizes[index]++;

		} else {// no need to make room
			keys[indexXm + currentSizes[index]] = key;
			currentSizes[index]++;

		}
		
		
		
	}
	/**
	 * Note: node i has keys i*m to i*m+m-1. A key at position j modulo m means
	 * the jth position in the ith array integer.
	 * @param pivot
	 * @param pos
	 * @param index
	 * @param rightchild
	 * the new right child node.
	 * @return
	 * the new pivot of the parent node
	 */
	public int splitNode(int pivot, int pos, int index,CSBTreeNode rightchild) {
		
		// Counted first so the new arrays and the shift lengths below include the new right node.
		numberOfNodes++;
		int posInNode=pos%m;
		// pos is absolute. The slot just past this node gives 0 by modulo, so it is mapped to m,
		// meaning append.
		if(pos==(index+1)*m)
			posInNode=m;
		
		

		int[] newKeys = new int[numberOfNodes * m];
		CSBTreeNode[] newNodes=new CSBTreeNode[numberOfNodes];
		int[] newCurrentSizes=new int[numberOfNodes];
		
		
		
		// now find where to put the pivot
		int addPivotTo = 0;
		// Example with 50 keys: the split is at 25. A pivot before slot 25 goes into the left
		// node, one at 25 moves up unchanged, and one after 25 goes into the right node with the
		// split moved to 26.
		int splitPosInNode = ((currentSizes[index] + 1) >> 1);
		
		if (posInNode > splitPosInNode) {
			splitPosInNode++;
			addPivotTo = 2;

		} else if (posInNode == splitPosInNode) {
			addPivotTo = 1;


		}
		
		int splitPos = index * m + splitPosInNode;
		
		//now copy over
		// first copy over array of keys
		
		
		if(addPivotTo==1)
		{
			// The pivot moves up, so the left node keeps all splitPosInNode keys.
			System.arraycopy(keys, 0, newKeys, 0, splitPos);
		}
		else
		{
			// The last left key, keys[splitPos-1], moves up instead, so it is left out here.
			System.arraycopy(keys, 0, newKeys, 0, splitPos-1);
		}
			
		//copy over the rest of the previous keys
		System.arraycopy(keys, splitPos, newKeys, (index+1)*m, currentSizes[index] - splitPosInNode);
		// Nodes after index shift right by one block of m slots.
		System.arraycopy(keys, (index+1)*m, newKeys, (index+2)*m, (numberOfNodes-index-2)*m);
		
		//copy over the nodes
		System.arraycopy(nodes, 0, newNodes, 0, (index+1));
		System.arraycopy(nodes, (index+1), newNodes, (index+2), numberOfNodes-index-2);
		//place the new child
		newNodes[index+1]=rightchild;
		
		//now copy current node sizes
		System.arraycopy(currentSizes, 0, newCurrentSizes, 0, (index+1));
		System.arraycopy(currentSizes, (index+1), newCurrentSizes, (index+2), numberOfNodes-index-2);
		//now calculate how many keys go to which node
		if(addPivotTo==1)
		{
			newCurrentSizes[index]=splitPosInNode;
		}
		else
		{
			newCurrentSizes[index]=splitPosInNode-1;
		}
		newCurrentSizes[index+1]=currentSizes[index] - splitPosInNode;
		
		
		// Read before keys is replaced, because splitPos indexes the old array.
		int newPivot=keys[splitPos-1];
		//now update
		keys=newKeys;
		nodes=newNodes;
		currentSizes=newCurrentSizes;
		
			// put must run on the new arrays, so the swap above has to come first.
			switch (addPivotTo) {
			case 0:
				this.put(pivot, posInNode, index);
				return newPivot;
			
			case 2:
				// Relative to the right node, whose first key came from slot splitPosInNode.
				posInNode = posInNode - splitPosInNode;
				this.put(pivot, posInNode, index+1);
				
				return newPivot;
			}
			// The pivot sits exactly at the split, so it moves up itself.
			return pivot;
		
	}
	
	public boolean isNodeFull(int index)
	{
		if(currentSizes[index]<m)
			return false;
		else
			return true;
		
	}
	
	public NodeGroupArrayMap splitNodeGroup()
	{
		// The left group keeps the larger half, so 3 nodes give 2 left and 1 right. Whole m-slot
		// blocks are copied, including unused slots.
		int numberOfNodesInLeftChild=(numberOfNodes+1)/2;
		int numberOfNodesInRightChild=numberOfNodes-numberOfNodesInLeftChild;
		
		
		
		int[] newKeys = new int[numberOfNodesInLeftChild * m];
		CSBTreeNode[] newNodes=new CSBTreeNode[numberOfNodesInLeftChild];
		int[] newCurrentSizes=new int[numberOfNodesInLeftChild];
		
		NodeGroupArrayMap rightchild=new NodeGroupArrayMap(m, numberOfNodesInRightChild);
		
		System.arraycopy(keys, 0, newKeys, 0, numberOfNodesInLeftChild * m);
		System.arraycopy(keys, numberOfNodesInLeftChild * m, rightchild.keys, 0, numberOfNodesInRightChild* m);
		
		//copy over the nodes
		System.arraycopy(nodes, 0, newNodes, 0, numberOfNodesInLeftChild);
		System.arraycopy(nodes, numberOfNodesInLeftChild, rightchild.nodes, 0, numberOfNodesInRightChild);
		//now copy current node sizes
		System.arraycopy(currentSizes, 0, newCurrentSizes, 0, numberOfNodesInLeftChild);
		System.arraycopy(currentSizes, numberOfNodesInLeftChild, rightchild.currentSizes, 0, numberOfNodesInRightChild);
		
		//now update
		keys=newKeys;
		nodes=newNodes;
		currentSizes=newCurrentSizes;
		numberOfNodes=numberOfNodesInLeftChild;
		return rightchild;
		
		
	}
	
	@Override
	public String toString(){
			// Each node prints as its child's hash or NULL, then its keys joined by '.', ending
			// with '/ '.
			StringBuffer sb = new StringBuffer();
			//loop through all array indexes/nodes
			for (int i = 0; i < numberOfNodes; i++) {
				// print out the node hashcode
				String nodeValue=(nodes[i] == NodeGroup.NULL) ?  "NULL | " : Integer.toString(nodes[i].hashCode()) + " | ";
				
					sb.append(nodeValue);
				for (int j = 0; j < currentSizes[i] ; j++) {
					if (j == (currentSizes[i] - 1)) {
						sb.append(keys[j + i * m] + "/ ");
						break;

					}
					sb.append(keys[j + i * m] + ".");
				}

			}
			return sb.toString();
		}

}
