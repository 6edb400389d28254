/*
 * Holds shared defaults: a composition local for text style, and a selection color pair made of a
 * base color and the same color at alpha 0.4.
 */
package app.text.layout;

import compose.LocalValue;
import graphics.ColorMath;
import graphics.Colors;

public abstract class DefaultColors {
   public static final LocalValue defaultTextStyle;
   public static final SelectionColors defaultSelectionColors;

   static {
      defaultTextStyle = new LocalValue(new LocalDefaults(3));
      long color = Colors.fromLong(4282550004L);
      defaultSelectionColors = new SelectionColors(color, ColorMath.withAlpha(0.4F, color));
   }
}
