/*
 * Restartable composable lambda that reruns the start handle box (kind 0) or the end handle box
 * (any other kind), using the stored modifier and content host.
 */
package app.text.layout;

import base.Unit;
import composable.ComposableBlock;
import compose.Composables;
import compose.ComposerHandle;
import functions.Function2;
import ui.ViewModifier;

public final class ToolbarCallback implements Function2 {
   public final int kind;
   public final ViewModifier modifier;
   public final ComposableBlock host;

   public ToolbarCallback(ViewModifier modifier, ComposableBlock host, int unused, int kind) {
      this.kind = kind;
      this.modifier = modifier;
      this.host = host;
   }

   @Override
   public final Object invoke(Object p0, Object p1) {
      ComposerHandle composer = (ComposerHandle)p0;
      ((Integer)p1).getClass();
      switch (this.kind) {
         case 0: {
            // Both branches derive their flags from the same fixed value rather than from a stored
            // changed value. The caller's p1 therefore never affects them, beyond having to be an
            // Integer.
            int flags = Composables.changedFlags(49);
            RecognizerError.startHandleBox(this.modifier, this.host, composer, flags);
            break;
         }
         default: {
            int flags = Composables.changedFlags(49);
            RecognizerError.endHandleBox(this.modifier, this.host, composer, flags);
            break;
         }
      }

      return Unit.INSTANCE;
   }
}
