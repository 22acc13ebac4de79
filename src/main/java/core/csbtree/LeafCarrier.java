/*
 * Wraps one LeafGroup reference in a mutable, package-private field.
 */
package core.csbtree;

public class LeafCarrier {
	LeafGroup carriedLeaf;
}
