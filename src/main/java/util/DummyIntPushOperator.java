/*
 * Implements IntPushOperator with empty methods, discarding every element passed.
 */
package util;

public class DummyIntPushOperator implements IntPushOperator {
	@Override
	public void pass(int element) {
	}

	@Override
	public void pass(int[] elements) {
	}

	@Override
	public void thatsallfolks() {
	}
}
