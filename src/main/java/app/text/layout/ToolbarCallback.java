package app.text.layout;

import base.Unit;
import composable.ComposableBlock;
import compose.Composables;
import compose.ComposerHandle;
import functions.Function2;
import ui.ViewModifier;

public final class ToolbarCallback implements Function2 {
   public final int kind;
   public final ViewModifier state;
   public final ComposableBlock host;

   public ToolbarCallback(ViewModifier state, ComposableBlock host, int unused, int kind) {
      this.kind = kind;
      this.state = state;
      this.host = host;
   }

   /**
    * p1 is only null-checked, and the unused constructor argument is ignored; both boxes get the
    * same fixed flags.
    */
   @Override
   public final Object invoke(Object p0, Object p1) {
      ComposerHandle composer = (ComposerHandle)p0;
      ((Integer)p1).getClass();
      switch (this.kind) {
         case 0: {
            int flags = Composables.changedFlags(49);
            RecognizerError.startHandleBox(this.state, this.host, composer, flags);
            break;
         }
         default: {
            int flags = Composables.changedFlags(49);
            RecognizerError.endHandleBox(this.state, this.host, composer, flags);
            break;
         }
      }

      return Unit.INSTANCE;
   }
}
