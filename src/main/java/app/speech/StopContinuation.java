/*
 * Keeps label and the incoming result for LiveSession.stop; j records the result, sets label's
 * sign bit and re-calls stop with itself.
 */
package app.speech;

public final class StopContinuation extends c8.c_2 {
	public final LiveSession owner;
	public Object result;
	public int label;

	public StopContinuation(LiveSession owner, c8.c_2 completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object j(Object result) {
		this.result = result;
		label |= 0x80000000; // Integer.MIN_VALUE
		return owner.stop(this);
	}
}
