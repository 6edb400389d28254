/*
 * Seven recognizer lifecycle states, including the transitional RESTARTING, PAUSING and STOPPING.
 */
package app.speech;

public enum RecognizerState {
	IDLE,
	LISTENING,
	RESTARTING,
	PAUSING,
	PAUSED,
	STOPPING,
	DONE
}
