/*
 * Click handler for one clip row: if the toggle view is showing, the click only hides it;
 * otherwise the click pastes the clip.
 */
package app.emoji.search;

import android.view.View;
import android.widget.LinearLayout;

public final class ToggleClickListener implements View.OnClickListener {
   public final LinearLayout hapticView;
   public final ClipItem item;
   public final ClipboardPanel panel;
   public final LinearLayout toggleView;

   public ToggleClickListener(LinearLayout toggleView, LinearLayout hapticView, ClipboardPanel panel, ClipItem item) {
      this.toggleView = toggleView;
      this.hapticView = hapticView;
      this.panel = panel;
      this.item = item;
   }

   @Override
   public final void onClick(View view) {
      // Visibility 0 is View.VISIBLE and 8 is View.GONE. A click while the toggle view is visible
      // only hides it, so one click never both closes the view and pastes.
      if (this.toggleView.getVisibility() == 0) {
         this.toggleView.setVisibility(8);
      } else {
         this.hapticView.performHapticFeedback(3);
         // Haptic feedback comes first, then the item's text goes to the panel's onPaste.
         this.panel.onPaste.invoke(this.item.text);
      }
   }
}
