/*
 * A FrameLayout subclass that adds no behavior beyond its Context constructor.
 */
package app.emoji.search;

import android.content.Context;
import android.widget.FrameLayout;

public final class KeyboardFrameLayout extends FrameLayout {
   public KeyboardFrameLayout(Context context) {
      super(context);
   }
}
