/*
 * Restartable composable lambda that redraws one selection handle with the exact parameters
 * captured at creation.
 */
package app.text.layout;

import base.Unit;
import bidi.TextDirection;
import compose.Composables;
import compose.ComposerHandle;
import functions.Function2;
import ui.ViewModifier;

public final class TextFieldCallback implements Function2 {
   public final int changed;
   public final boolean isStart;
   public final long touchSize;
   public final float lineHeight;
   public final TextDirection direction;
   public final boolean handlesCrossed;
   public final ViewModifier modifier;
   public final OffsetSource selection;

   public TextFieldCallback(OffsetSource selection, boolean isStart, TextDirection direction, boolean handlesCrossed, long touchSize, float lineHeight, ViewModifier modifier, int changed) {
      this.selection = selection;
      this.isStart = isStart;
      this.direction = direction;
      this.handlesCrossed = handlesCrossed;
      this.touchSize = touchSize;
      this.lineHeight = lineHeight;
      this.modifier = modifier;
      this.changed = changed;
   }

   @Override
   public final Object invoke(Object p0, Object p1) {
      ComposerHandle composer = (ComposerHandle)p0;
      ((Integer)p1).getClass();
      int flags = Composables.changedFlags(this.changed | 1);
      // Stored values pass straight through in constructor order, followed by the composer and the
      // recomputed flags. A change to the constructor's parameter order must also be made in this
      // call.
      RecognizerError.selectionHandle(this.selection, this.isStart, this.direction, this.handlesCrossed, this.touchSize, this.lineHeight, this.modifier, composer, flags);
      return Unit.INSTANCE;
   }
}
