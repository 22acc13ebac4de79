/*
 * Fills one node of a NodeGroupArrayMap with 50 keys, splits nodes three times and then the whole
 * group, printing the map after each step; nothing is asserted.
 */
package core.csbtree;

import junit.framework.TestCase;

public class NodeGroupArrayMapTest extends TestCase{
	
	
	
	
	public static void testNodeArrayMap()
	{
		int no=50;
		NodeGroupArrayMap am=new NodeGroupArrayMap(no);
		am.nodes[0]=new NodeGroup(5, null);
		// Each key is put at position 0, so keys 1000 down to 20 end up ascending and fill node 0
		// (m = 50).
		for(int i=0,key=1000;i<50;i++,key=key-20)
		{
			CSBTreeNode value=new NodeGroup(5, null);
			
			System.out.println(key+" "+value.hashCode());
			am.put(key, 0, 0);
			System.out.println("POST INSERT:\n"+am);
			System.out.println("--------------------------");
		}
		System.out.println(am.splitNode(10, 0, 0,new NodeGroup(5, null)));
		System.out.println("POST SPLIT:\n"+am);
		System.out.println("--------------------------");
		System.out.println(am.splitNode(15, 1, 0,new NodeGroup(5, null)));
		System.out.println("POST SPLIT:\n"+am);
		System.out.println("--------------------------");
		// With three nodes by now, pos 105 gives posInNode 105 % 50 = 5 within node 2.
		System.out.println(am.splitNode(610, 105, 2,new NodeGroup(5, null)));
		System.out.println("POST SPLIT:\n"+am);
		System.out.println("--------------------------");
		
		System.out.println(am.splitNodeGroup().toString());
		System.out.println("POST SPLITNODE:\n"+am);
		System.out.println("--------------------------");
		
		
	
		
		
		
		
	}
	
	public static void main(String[] args)
	{
		testNodeArrayMap();
	}

}
