/*
 * Keeps label and the incoming result for StatusRunner.execute; j records the result, sets label's
 * sign bit, then re-calls execute passing itself.
 */
package app.speech;

public final class DownloadLoopContinuation extends c8.c_2 {
	public final StatusRunner owner;
	public Object result;
	public int label;

	public DownloadLoopContinuation(StatusRunner owner, c8.c_2 completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object j(Object result) {
		this.result = result;
		label |= 0x80000000; // Integer.MIN_VALUE
		return owner.execute(null, null, null, 0L, 0L, this);
	}
}
