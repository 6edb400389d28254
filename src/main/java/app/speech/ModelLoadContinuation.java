/*
 * Holds audio, label, the incoming result and a LiveSession between calls of
 * OfflineSpeechEngine.transcribeWithWhisper; j saves the result, sets label's sign bit and
 * re-enters it with null arguments.
 */
package app.speech;

public final class ModelLoadContinuation extends c8.c_2 {
	public final OfflineSpeechEngine owner;
	public Object result;
	public byte[] audio;
	public int label;
	public LiveSession model;

	public ModelLoadContinuation(OfflineSpeechEngine owner, c8.c_2 completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object j(Object result) {
		this.result = result;
		label |= 0x80000000; // Integer.MIN_VALUE
		return OfflineSpeechEngine.transcribeWithWhisper(owner, null, null, null, this);
	}
}
