/*
 * Bundles many small two-argument functions into one class and picks the body by an integer kind
 * fixed at construction. The branches read, combine or compute from their two arguments, casting
 * them to the types each branch needs. A few branches return Unit after emitting UI through the
 * composer passed as the first argument.
 */
package app.specs;

import app.coroutines.CoroutineContext;
import app.coroutines.Element;
import app.functions.Function2;
import app.icons.AppIcons;
import app.jobs.DownloadState;
import app.util.KeyRows;
import app.lang.Unit;
import app.lists.ScrollPositionState;
import app.mapping.KeyCodeMapper;
import app.results.ResultScope;
import app.runtime.ComposerHandle;
import app.runtime.ComposerKt;
import app.runtime.IntValueHolder;
import app.apikey.ScreensKt;
import app.state.ValueStateHolder;
import app.support.AnimationSpec;
import app.theme.ThemeColors;
import app.theme.ThemeLocals;
import app.units.LayoutDirection;
import app.values.LabeledSize;
import app.values.SizeValue;
import app.values.ValueBox;
import app.widgets.IconsKt;

public final class LambdaDispatcher implements Function2 {
    public final int kind;

    // The argument is ignored; instances built this way always take the spacer branch.
    public LambdaDispatcher(int i) {
        this.kind = 5;
    }

    /**
     * The byte only separates this overload from the one-argument constructor, and its value is
     * not kept.
     */
    public LambdaDispatcher(int kind, byte marker) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // result starts as the first argument, so kind 13 returns that argument untouched when the
        // element is not a DownloadState.
        Object result = first;
        int kind = this.kind;
        LayoutDirection ltr = LayoutDirection.Ltr;
        Integer count = null;
        Object found = null;
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                return ((ValueBox) second).value;
            case 1: {
                LabeledSize labeledSize = (LabeledSize) second;
                Object[] values = new Object[2];
                values[0] = new SizeValue(labeledSize.size);
                AnimationSpec spec = AnimationSpecs.animationSpec2;
                values[1] = labeledSize.label;
                return KeyRows.join(values);
            }
            case 2:
                return ((ValueStateHolder) second).state.getValue();
            case 3: {
                ComposerHandle composer = (ComposerHandle) first;
                int changed = (Integer) second;
                // Example: changed 2 gives (0, false) to the check, and changed 3 gives (1, true);
                // when the check returns false, the group is skipped instead of emitting the icon.
                if (composer.shouldRecompose(changed & 1, (changed & 3) != 2)) {
                    IconsKt.Icon(AppIcons.defaultIcon(), null, null, ((ThemeColors) composer.consume(ThemeLocals.localColors)).iconColor, composer, 48, 4);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 4: {
                ComposerHandle composer = (ComposerHandle) first;
                int changed = (Integer) second;
                // The same as kind 3.
                if (composer.shouldRecompose(changed & 1, (changed & 3) != 2)) {
                    IconsKt.Icon(AppIcons.defaultIcon(), null, null, ((ThemeColors) composer.consume(ThemeLocals.localColors)).iconColor, composer, 48, 4);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 5:
                // The second argument is not read, and the flags are always updateChangedFlags(1).
                ScreensKt.VerticalSpacer(ComposerKt.updateChangedFlags(1), (ComposerHandle) first);
                return unit;
            case 6:
                return (Boolean) first;
            case 7:
                return ((CoroutineContext) first).plus((Element) second);
            case 8:
                return ((CoroutineContext) first).plus((Element) second);
            case 9: {
                int value = (Integer) first;
                // The factor is 2 when the direction is anything but Ltr and 0 when it is Ltr.
                // Example: 7 with a non-Ltr direction gives round(2 × 3.5) = 7, and with Ltr it
                // gives 0.
                return Math.round((1 + ((LayoutDirection) second != ltr ? -1.0F * -1 : -1.0F)) * (value / 2.0F));
            }
            case 10: {
                int value = (Integer) first;
                // The factor is 1 either way, since 1 + (-0.0) is 1, so the direction has no
                // effect. Example: 7 gives round(3.5) = 4, because Math.round rounds halves up.
                return Math.round((1 + ((LayoutDirection) second != ltr ? 0.0F * -1 : 0.0F)) * ((value - 0) / 2.0F));
            }
            case 11:
                return (Integer) first + 1;
            case 12: {
                ScrollPositionState listState = (ScrollPositionState) second;
                Integer[] positions = new Integer[2];
                // The scroll index goes first and its offset second in the array passed to mapAll.
                positions[0] = Integer.valueOf(((IntValueHolder) listState.position.indexState).getValue());
                positions[1] = Integer.valueOf(((IntValueHolder) listState.position.offsetState).getValue());
                return KeyCodeMapper.mapAll(positions);
            }
            case 13: {
                Element element = (Element) second;
                if (element instanceof DownloadState) {
                    if (first instanceof Integer) {
                        count = (Integer) first;
                        found = count;
                    }
                    int value;
                    if (found != null) {
                        value = count;
                    } else {
                        value = 1;
                    }
                    // A first argument that is not an Integer counts as 1, so the result is 2. An
                    // Integer 0 returns the element itself, and any other n becomes n + 1, so 4
                    // gives 5.
                    result = value == 0 ? element : Integer.valueOf(value + 1);
                }
                return result;
            }
            case 14: {
                DownloadState state = (DownloadState) first;
                Element element = (Element) second;
                // A non-null first argument wins. Otherwise the element is used only if it is a
                // DownloadState, and null is returned when neither applies.
                if (state != null) {
                    found = state;
                } else if (element instanceof DownloadState) {
                    found = (DownloadState) element;
                }
                return found;
            }
            default:
                // Every kind above 14, and any negative kind, returns the first argument cast to
                // ResultScope.
                return (ResultScope) first;
        }
    }
}
