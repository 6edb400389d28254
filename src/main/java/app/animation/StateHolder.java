/*
 * Holds three observable states: an expanded flag that starts false, and current and saved values
 * that both start as the same initial object.
 */
package app.animation;

import app.runtime.ComposerKt;
import app.runtime.MutableState;

public final class StateHolder {
    public final MutableState expanded;
    public final MutableState current;
    public final MutableState saved;

    public StateHolder(Object initial) {
        this.expanded = ComposerKt.mutableStateOf(Boolean.FALSE);
        this.current = ComposerKt.mutableStateOf(initial);
        this.saved = ComposerKt.mutableStateOf(initial);
    }
}
