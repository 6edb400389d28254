/*
 * Composable lambda that produces a key-event modifier for a text field. It keeps one
 * SelectionMemory and one KeyInputMemo alive across recompositions and builds a KeyEventProcessor
 * from them and the constructor values on each call. It wraps the processor's process method in a
 * function reference, storing a new one only when the composer reports the processor as changed or
 * no reference has been stored yet.
 */
package app.core.util;

import callbacks.ActionCallback;
import callbacks.TernaryCallback;
import modifier.EmptyModifier;
import modifier.UiModifier;
import reflect.FunctionRef;
import runtime.ComposerConstants;
import runtime.ComposerHandle;
import runtime.EmptyMarker;
import app.text.layout.SelectionHandles;
import selection.SelectionMemory;
import textinput.InputOptions;
import textinput.SelectionChange;

/**
 * Holds the values the processor is rebuilt from on every call; they are passed through unchanged.
 */
public final class KeyEventComposable implements TernaryCallback {
    public final TextInputState textState;
    public final SelectionHandles fieldState;
    public final SelectionChange textStyle;
    public final boolean singleLine;
    public final boolean enabled;
    public final InputOptions keyboardOptions;
    public final FocusController focusManager;
    public final ActionCallback onKeyEvent;
    public final int maxLines;

    public KeyEventComposable(TextInputState textState, SelectionHandles selectionHandles, SelectionChange selectionChange, boolean singleLine, boolean enabled, InputOptions inputOptions, FocusController focusController, ActionCallback actionCallback, int maxLines) {
        this.textState = textState;
        this.fieldState = selectionHandles;
        this.textStyle = selectionChange;
        this.singleLine = singleLine;
        this.enabled = enabled;
        this.keyboardOptions = inputOptions;
        this.focusManager = focusController;
        this.onKeyEvent = actionCallback;
        this.maxLines = maxLines;
    }

    @Override
    public final Object apply(Object obj, Object obj2, Object obj3) {
        UiModifier modifier = (UiModifier) obj;
        ComposerHandle composer = (ComposerHandle) obj2;
        ((Number) obj3).intValue();
        // The group started here must be closed by endGroup before returning, and the three
        // remembered slots inside it are read positionally, so their order must stay fixed across
        // calls.
        composer.startGroup(851809892);
        Object remembered = composer.remembered();
        EmptyMarker empty = ComposerConstants.EMPTY;
        // EMPTY marks a slot with nothing stored yet, so each memo is created only on the first
        // composition and reused afterwards.
        if (remembered == empty) {
            remembered = new SelectionMemory();
            composer.remember(remembered);
        }
        SelectionMemory selectionMemory = (SelectionMemory) remembered;
        Object remembered2 = composer.remembered();
        if (remembered2 == empty) {
            remembered2 = new KeyInputMemo();
            composer.remember(remembered2);
        }
        KeyInputMemo keyInputMemo = (KeyInputMemo) remembered2;
        KeyEventProcessor processor = new KeyEventProcessor(this.textState, this.fieldState, this.textStyle, this.singleLine, this.enabled, selectionMemory, this.keyboardOptions, this.focusManager, keyInputMemo, this.onKeyEvent, this.maxLines);
        boolean changed = composer.changed(processor);
        Object remembered3 = composer.remembered();
        if (changed || remembered3 == empty) {
            // The reference targets KeyEventProcessor.process with this processor as receiver.
            KeyboardEventFunction functionReference = new KeyboardEventFunction(1, processor, KeyEventProcessor.class, "process", "process-ZmokQxo(Landroid/view/KeyEvent;)Z", 0, 0);
            composer.remember(functionReference);
            remembered3 = functionReference;
        }
        UiModifier result = androidx.compose.ui.input.key.a_2.a(EmptyModifier.INSTANCE, (ActionCallback) ((FunctionRef) remembered3));
        composer.endGroup(false);
        return result;
    }
}
