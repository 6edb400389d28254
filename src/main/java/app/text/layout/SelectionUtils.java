/*
 * Holds a default composition local and a test for whether an id is selected.
 */
package app.text.layout;

import compose.LocalValue;
import packed.PackedLongSet;

public abstract class SelectionUtils {
   public static final LocalValue defaultStyle;

   static {
      defaultStyle = new LocalValue(new LocalDefaults(2));
   }

   public static final boolean isHitAt(SelectionRegistry registry, long id) {
      // A null registry and a null id set both mean nothing is selected, so the method returns
      // false instead of throwing.
      if (registry != null) {
         PackedLongSet ids = registry.selectedIds();
         if (ids != null) {
            return ids.contains(id);
         }
      }

      return false;
   }
}
