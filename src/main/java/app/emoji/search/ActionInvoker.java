/*
 * Callback whose kind, fixed at construction, picks one owner-panel action: kind 0 runs
 * onEmojiPick, kind 1 calls showEmoticons(false), and any other kind calls showEmoticons(true).
 * Every branch returns Unit.
 */
package app.emoji.search;

import base.Unit;
import functions.Callback;

public final class ActionInvoker implements Callback {
   public final int kind;
   public final EmojiPanel owner;

   public ActionInvoker(EmojiPanel owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            this.owner.onEmojiPick.invoke();
            break;
         case 1:
            this.owner.showEmoticons(false);
            break;
         default:
            this.owner.showEmoticons(true);
      }

      return Unit.INSTANCE;
   }
}
