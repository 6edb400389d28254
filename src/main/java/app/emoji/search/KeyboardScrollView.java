/*
 * A ScrollView subclass that adds no behavior beyond its Context constructor.
 */
package app.emoji.search;

import android.content.Context;
import android.widget.ScrollView;

public final class KeyboardScrollView extends ScrollView {
   public KeyboardScrollView(Context context) {
      super(context);
   }
}
