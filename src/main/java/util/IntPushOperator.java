/*
 * Receives ints singly or as arrays, plus a no-argument thatsallfolks call.
 */
package util;

public interface IntPushOperator {
	void pass(int element);

	void pass(int[] elements);

	void thatsallfolks();
}
