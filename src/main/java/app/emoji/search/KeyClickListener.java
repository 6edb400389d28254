/*
 * On click, gives haptic feedback on the owner panel and scrolls it to the section index fixed at
 * construction, passing true as scrollToSection's second argument.
 */
package app.emoji.search;

import android.view.View;

public final class KeyClickListener implements View.OnClickListener {
   public final EmojiPanel owner;
   public final int section;

   public KeyClickListener(EmojiPanel owner, int section) {
      this.owner = owner;
      this.section = section;
   }

   @Override
   public final void onClick(View view) {
      EmojiPanel panel = this.owner;
      panel.performHapticFeedback(3);
      panel.scrollToSection(this.section, true);
   }
}
