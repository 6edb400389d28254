/*
 * Comparator with two orderings, each highest first because the second argument is compared
 * against the first. Kind 0 orders clips by their pinned value, and any other kind orders map
 * entries by their Integer values. Elements of the wrong type fail with ClassCastException.
 */
package app.emoji.search;

import app.util.NumberUtils;
import java.util.Comparator;
import java.util.Map;

public final class ScoreComparator implements Comparator {
   public final int kind;

   public ScoreComparator(int kind) {
      this.kind = kind;
   }

   @Override
   public final int compare(Object first, Object second) {
      switch (this.kind) {
         case 0:
            return NumberUtils.compare(((ClipItem)second).pinned, ((ClipItem)first).pinned);
         default:
            return NumberUtils.compare((Integer)((Map.Entry)second).getValue(), (Integer)((Map.Entry)first).getValue());
      }
   }
}
