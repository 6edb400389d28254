/*
 * Ordinals 0, 1 and 2 receive case numbers 1, 2 and 3; slots beyond them stay 0, and each
 * assignment swallows NoSuchFieldError.
 */
package app.speech;

import app.correction.RecognizerMode;

// Maps RecognizerMode ordinals to switch case numbers.
public abstract class RecognizerModeSwitchMap {
	public static final int[] $SwitchMap$app$correction$RecognizerMode;

	static {
		int[] map = new int[RecognizerMode.values().length];
		try {
			map[0] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			map[1] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			map[2] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$app$correction$RecognizerMode = map;
	}
}
