/*
 * A long press flips the toggle view between VISIBLE (0) and GONE (8). Returning true consumes the
 * event, so no click follows the long press.
 */
package app.emoji.search;

import android.view.View;
import android.widget.LinearLayout;

public final class ToggleLongClickListener implements View.OnLongClickListener {
   public final LinearLayout toggleView;

   public ToggleLongClickListener(LinearLayout toggleView) {
      this.toggleView = toggleView;
   }

   @Override
   public final boolean onLongClick(View view) {
      int visibility;
      // Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE.
      if (this.toggleView.getVisibility() == 0) {
         visibility = 8;
      } else {
         visibility = 0;
      }

      this.toggleView.setVisibility(visibility);
      return true;
   }
}
