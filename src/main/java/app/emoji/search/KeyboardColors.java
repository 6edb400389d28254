/*
 * Immutable value holding the thirteen color ints of one keyboard palette. Value-based equals,
 * hashCode and toString all cover every field in constructor order.
 */
package app.emoji.search;

public final class KeyboardColors {
   /**
    * Fields are declared alphabetically, but the constructor, equals, hashCode and toString all
    * use the order that starts at background.
    */
   public final int accentKey;
   public final int background;
   public final int divider;
   public final int function;
   public final int functionPressed;
   public final int key;
   public final int keyPressed;
   public final int micCircle;
   public final int onAccentKey;
   public final int shiftOn;
   public final int subText;
   public final int text;
   public final int toolbarIcon;

   /**
    * Arguments come in the same order that equals, hashCode and toString list the fields. A new
    * color must be added to all four, or two palettes that differ only in it would compare equal.
    */
   public KeyboardColors(int background, int key, int keyPressed, int function, int functionPressed, int accentKey, int onAccentKey, int text, int subText, int toolbarIcon, int micCircle, int divider, int shiftOn) {
      this.background = background;
      this.key = key;
      this.keyPressed = keyPressed;
      this.function = function;
      this.functionPressed = functionPressed;
      this.accentKey = accentKey;
      this.onAccentKey = onAccentKey;
      this.text = text;
      this.subText = subText;
      this.toolbarIcon = toolbarIcon;
      this.micCircle = micCircle;
      this.divider = divider;
      this.shiftOn = shiftOn;
   }

   @Override
   public final boolean equals(Object other) {
      // The same reference returns true without comparing fields. Otherwise any object that is not
      // a KeyboardColors gives false, and so does null, because instanceof is false for null.
      if (this != other) {
         if (!(other instanceof KeyboardColors)) {
            return false;
         }

         KeyboardColors colors = (KeyboardColors)other;
         // One differing color is enough to make two palettes unequal. Colors are compared as
         // exact ints, so two colors that differ only in alpha are unequal.
         if (this.background != colors.background || this.key != colors.key || this.keyPressed != colors.keyPressed || this.function != colors.function || this.functionPressed != colors.functionPressed || this.accentKey != colors.accentKey || this.onAccentKey != colors.onAccentKey || this.text != colors.text || this.subText != colors.subText || this.toolbarIcon != colors.toolbarIcon || this.micCircle != colors.micCircle || this.divider != colors.divider || this.shiftOn != colors.shiftOn) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // Hashes the same thirteen fields that equals compares, so equal palettes always hash alike.
      // Arrays.hashCode starts at 1 and folds in each value as 31*h+v.
      return java.util.Arrays.hashCode(new int[] {this.background, this.key, this.keyPressed, this.function, this.functionPressed, this.accentKey, this.onAccentKey, this.text, this.subText, this.toolbarIcon, this.micCircle, this.divider, this.shiftOn});
   }

   @Override
   public final String toString() {
      // Produces KeyboardColors(background=..., key=..., ...) with each color printed as a signed
      // decimal int. For example, an opaque black 0xFF000000 prints as -16777216.
      StringBuilder builder = new StringBuilder("KeyboardColors(background=");
      builder.append(this.background);
      builder.append(", key=");
      builder.append(this.key);
      builder.append(", keyPressed=");
      builder.append(this.keyPressed);
      builder.append(", function=");
      builder.append(this.function);
      builder.append(", functionPressed=");
      builder.append(this.functionPressed);
      builder.append(", accentKey=");
      builder.append(this.accentKey);
      builder.append(", onAccentKey=");
      builder.append(this.onAccentKey);
      builder.append(", text=");
      builder.append(this.text);
      builder.append(", subText=");
      builder.append(this.subText);
      builder.append(", toolbarIcon=");
      builder.append(this.toolbarIcon);
      builder.append(", micCircle=");
      builder.append(this.micCircle);
      builder.append(", divider=");
      builder.append(this.divider);
      builder.append(", shiftOn=");
      builder.append(this.shiftOn);
      builder.append(')');
      return builder.toString();
   }
}
