/*
 * Packages one of six composable calls with its five arguments and change flags, so that it can
 * run later as a two-argument function. The constructor stores the arguments by position along
 * with a kind. invoke switches on kind, casts the five stored objects to the chosen target's
 * parameter types and passes its first argument as the composer. It also passes the stored flags
 * through ComposerKt.updateChangedFlags after setting bit 1. The second invoke argument is never
 * read, and every branch returns Unit.INSTANCE.
 */
package app.animation;

import app.composition.ComposableContent;
import app.functions.ActionCallback;
import app.functions.Callback;
import app.functions.ContentFunction;
import app.functions.Function2;
import app.io.CloseableKt;
import app.lang.Unit;
import app.runtime.ComposerHandle;
import app.runtime.ComposerKt;
import app.screens.ProviderScreensKt;
import app.text.TextFieldConfig;
import app.text.TextFieldsKt;
import app.toolbar.ToolbarAlignment;
import app.toolbar.ToolbarArrangement;
import app.toolbar.ToolbarKt;
import app.toolbar.ToolbarPadding;
import app.ui.ModifierHolder;

import java.util.List;
import java.util.Set;

public final class ContentLambda implements Function2 {
    /**
     * Selects the target in invoke: 0 through 4 each name one call, and any other value, negative
     * ones included, runs the Toolbar branch.
     */
    public final int kind;
    /**
     * The five captured arguments have no fixed types; each must match what the branch for kind
     * expects, or the cast in invoke throws ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    /**
     * Every branch ORs in the lowest bit before the update call, so a stored 6 reaches
     * updateChangedFlags as 7 and a stored 7 stays 7.
     */
    public final int changedFlags;

    public ContentLambda(Object first, Object second, Object third, Object fourth, Object fifth, int changedFlags, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        switch (this.kind) {
            case 0:
                RecognizerError.show((SearchStyle)this.first,
                        (RecognizerConfig)this.second,
                        (Float)this.third,
                        (Float)this.fourth,
                        (EditorAction)this.fifth,
                        (ComposerHandle)arg1,
                        ComposerKt.updateChangedFlags(this.changedFlags | 1));
                break;
            case 1:
                CloseableKt.closeQuietly((List)this.first,
                        this.second,
                        (ActionCallback)this.third,
                        (ActionCallback)this.fourth,
                        (ModifierHolder)this.fifth,
                        (ComposerHandle)arg1,
                        ComposerKt.updateChangedFlags(this.changedFlags | 1));
                break;
            case 2:
                ProviderScreensKt.ApiKeyForm((String)this.first,
                        (String)this.second,
                        (String)this.third,
                        (Callback)this.fourth,
                        (Callback)this.fifth,
                        (ComposerHandle)arg1,
                        ComposerKt.updateChangedFlags(this.changedFlags | 1));
                break;
            case 3:
                ProviderScreensKt.ProviderList((List)this.first,
                        (Set)this.second,
                        (Callback)this.third,
                        (ActionCallback)this.fourth,
                        (Callback)this.fifth,
                        (ComposerHandle)arg1,
                        ComposerKt.updateChangedFlags(this.changedFlags | 1));
                break;
            case 4:
                TextFieldsKt.TextField((String)this.first,
                        (TextFieldConfig)this.second,
                        (ModifierHolder)this.third,
                        (ContentFunction)this.fourth,
                        (Callback)this.fifth,
                        (ComposerHandle)arg1,
                        ComposerKt.updateChangedFlags(this.changedFlags | 1));
                break;
            // Reached for every kind outside 0 to 4; here the fifth argument must be a
            // ComposableContent and the first a ModifierHolder.
            default:
                ToolbarKt.Toolbar((ModifierHolder)this.first,
                        (ToolbarArrangement)this.second,
                        (ToolbarAlignment)this.third,
                        (ToolbarPadding)this.fourth,
                        (ComposableContent)this.fifth,
                        (ComposerHandle)arg1,
                        ComposerKt.updateChangedFlags(this.changedFlags | 1));
        }

        // Unit is returned after every branch, the Toolbar default included, so the result never
        // depends on kind.
        return Unit.INSTANCE;
    }
}
