/*
 * Restartable composable lambda with two shapes. Kind 0 reruns the handle icon with a modifier, a
 * callback and a flag; kind 1 reruns the handle layout with a flag, a direction and a state.
 */
package app.text.layout;

import base.Unit;
import bidi.TextDirection;
import compose.Composables;
import compose.ComposerHandle;
import functions.Callback;
import functions.Function2;
import ui.ViewModifier;

public final class ParameterizedCallback implements Function2 {
   public final int kind;
   public final Object first;
   public final boolean second;
   public final Object third;
   public final int fourth;

   /**
    * Kind 0 stores the modifier in first and the callback in third. Kind 1's constructor reuses
    * those untyped slots for the direction and the state, and invoke casts them back according to
    * kind.
    */
   public ParameterizedCallback(ViewModifier first, Callback third, boolean second, int fourth) {
      this.kind = 0;
      this.first = first;
      this.third = third;
      this.second = second;
      this.fourth = fourth;
   }

   public ParameterizedCallback(boolean second, TextDirection first, HandleState third, int fourth) {
      this.kind = 1;
      this.second = second;
      this.first = first;
      this.third = third;
      this.fourth = fourth;
   }

   @Override
   public final Object invoke(Object p0, Object p1) {
      switch (this.kind) {
         case 0: {
            ViewModifier modifier = (ViewModifier)this.first;
            Callback callback = (Callback)this.third;
            ComposerHandle composer = (ComposerHandle)p0;
            ((Integer)p1).getClass();
            // Both branches set bit 0 of the stored flags before changedFlags. The composer's
            // changed argument p1 is only checked to be an Integer: a null throws
            // NullPointerException and another type throws ClassCastException.
            int flags = Composables.changedFlags(this.fourth | 1);
            RecognizerError.handleIcon(modifier, callback, this.second, composer, flags);
            break;
         }
         default: {
            TextDirection direction = (TextDirection)this.first;
            HandleState state = (HandleState)this.third;
            ComposerHandle composer = (ComposerHandle)p0;
            ((Integer)p1).getClass();
            int flags = Composables.changedFlags(this.fourth | 1);
            RecognizerError.handleLayout(this.second, direction, state, composer, flags);
            break;
         }
      }

      return Unit.INSTANCE;
   }
}
