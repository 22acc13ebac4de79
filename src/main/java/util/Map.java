/*
 * Int key/value map whose point and range queries push results to an IntPushOperator.
 */
package util;

public interface Map {

	void insert(int key, int value);

	void delete(int key);

	void pointQuery(int key, IntPushOperator operator);

	void rangeQuery(int lowKey, int highKey, IntPushOperator operator);

	long size();
}
