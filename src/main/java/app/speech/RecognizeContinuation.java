/*
 * Keeps label, the incoming result and text for OfflineSpeechEngine.runPhononOnce; j records the
 * result, sets label's sign bit and calls runPhononOnce again with itself.
 */
package app.speech;

public final class RecognizeContinuation extends c8.c_2 {
	public final OfflineSpeechEngine owner;
	public Object result;
	public int label;
	public String text;

	public RecognizeContinuation(OfflineSpeechEngine owner, c8.c_2 completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object j(Object result) {
		this.result = result;
		label |= 0x80000000; // Integer.MIN_VALUE
		return owner.runPhononOnce(null, 0L, false, false, this);
	}
}
