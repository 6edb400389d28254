/*
 * Click listener whose kind, fixed at construction, picks which owner-panel callback a button
 * fires: 0 fires onEmojiPick, 1 fires onEmojiTap, and any other value fires onEmoticonTap.
 */
package app.emoji.search;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
   public final int kind;
   public final EmojiPanel owner;

   public ButtonClickListener(EmojiPanel owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            EmojiPanel pickPanel = this.owner;
            // Every branch gives haptic feedback on the panel itself before its callback runs.
            pickPanel.performHapticFeedback(3);
            pickPanel.onEmojiPick.invoke();
            break;
         case 1:
            EmojiPanel tapPanel = this.owner;
            tapPanel.performHapticFeedback(3);
            tapPanel.onEmojiTap.invoke();
            break;
         default:
            EmojiPanel emoticonPanel = this.owner;
            emoticonPanel.performHapticFeedback(3);
            emoticonPanel.onEmoticonTap.invoke();
      }
   }
}
