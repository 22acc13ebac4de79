/*
 * Prints a BTree's stats, adds two int pairs, then prints the stats again and its dot output.
 */
package test;

import core.btree.BTree;

public class ExampleUsageApp {
  public static void main(String[] argv) {
    BTree bTree = new BTree(16, 16);
    bTree.printStats();
    
    bTree.add(5, 26);
    bTree.add(912, 42);
    
    System.out.println();
    bTree.printStats();
    bTree.toDot(System.out);
  }
}
