/*
 * Menu item action that runs the stored action, then closes the menu scope unless the check
 * callback returns false. Both kinds run the same steps.
 */
package app.text.layout;

import base.Unit;
import functions.ActionCallback;
import functions.Callback;
import menu.MenuScope;

public final class CloseAction implements ActionCallback {
   public final int kind;
   public final Callback action;
   public final Callback check;

   public CloseAction(Callback action, Callback check, int kind) {
      this.kind = kind;
      this.action = action;
      this.check = check;
   }

   @Override
   public final Object invoke(Object p0) {
      // The argument must be a MenuScope; anything else fails with ClassCastException.
      MenuScope scope = (MenuScope)p0;
      switch (this.kind) {
         case 0: {
            // The action runs before the check, so the check sees any state the action changed.
            this.action.invoke();
            Callback check = this.check;
            // without a check the scope always closes
            if (check != null ? ((Boolean)check.invoke()).booleanValue() : true) {
               scope.close();
            }

            return Unit.INSTANCE;
         }
         default: {
            this.action.invoke();
            Callback check = this.check;
            if (check != null ? ((Boolean)check.invoke()).booleanValue() : true) {
               scope.close();
            }

            return Unit.INSTANCE;
         }
      }
   }
}
