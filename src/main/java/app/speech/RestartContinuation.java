/*
 * Keeps label and the incoming result for PhononModelInstaller.install; j saves the result, sets
 * label's sign bit and calls install again with itself.
 */
package app.speech;

public final class RestartContinuation extends c8.c_2 {
	public final PhononModelInstaller owner;
	public Object result;
	public int label;

	public RestartContinuation(PhononModelInstaller owner, c8.c_2 completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object j(Object result) {
		this.result = result;
		label |= 0x80000000; // Integer.MIN_VALUE
		return owner.install(null, this);
	}
}
