/*
 * Saves audio, time bounds, label, results and the last Transcriber between calls of
 * OfflineSpeechEngine.recognizeOffline; j stores the incoming result, sets label's sign bit and
 * calls recognizeOffline again with this object.
 */
package app.speech;

import java.util.List;

public final class AudioChunkContinuation extends c8.c_2 {
	public final OfflineSpeechEngine owner;
	public byte[] audio;
	public long endMs;
	public Object result;
	public long startMs;
	public int label;
	public Transcriber last;
	public List results;

	public AudioChunkContinuation(OfflineSpeechEngine owner, c8.c_2 completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object j(Object result) {
		this.result = result;
		label |= 0x80000000; // Integer.MIN_VALUE
		return OfflineSpeechEngine.recognizeOffline(owner, null, 0L, 0L, this);
	}
}
