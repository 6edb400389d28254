/*
 * Callback for two clipboard panel actions, chosen by kind; every branch returns Unit.
 */
package app.emoji.search;

import app.correction.LambdaTable;
import base.Unit;
import collections.ArrayUtils;
import functions.Callback;

public final class ResetAction implements Callback {
   public final int kind;
   public final ClipboardPanel owner;

   public ResetAction(ClipboardPanel owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            ClipboardPanel panel = this.owner;
            ClipboardHistory history = panel.history;
            // Prunes the history's clip list in place with a predicate from the shared lambda
            // table. The history is saved before the panel refreshes, so the display matches what
            // was persisted.
            ArrayUtils.removeWhere(history.clips, new LambdaTable(9));
            history.save();
            panel.refresh();
            break;
         // Any other kind runs the panel's onOpenApp.
         default:
            this.owner.onOpenApp.invoke();
      }

      return Unit.INSTANCE;
   }
}
