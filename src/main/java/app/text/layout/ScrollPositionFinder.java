/*
 * Boundary finders that return a packed text range around an offset: kind 0 gives the enclosing
 * grapheme, and kind 1 gives the layout's word boundary. Four further shared finders are built
 * from EmojiSource.
 */
package app.text.layout;

import app.core.util.ComposeText;
import textops.GraphemeUtils;

public final class ScrollPositionFinder implements Boundary {
   public static final ScrollPositionFinder byGraphemeOffset = new ScrollPositionFinder(0);
   /**
    * byPageOffset uses kind 1, which returns the layout's word boundary.
    */
   public static final ScrollPositionFinder byPageOffset = new ScrollPositionFinder(1);
   public static final EmojiSource byLineStart = new EmojiSource(0);
   public static final EmojiSource byLineEnd = new EmojiSource(1);
   public static final EmojiSource byWordStart = new EmojiSource(2);
   public static final EmojiSource byWordEnd = new EmojiSource(3);
   public final int kind;

   public ScrollPositionFinder(int kind) {
      this.kind = kind;
   }

   @Override
   public long find(SelectableText text, int offset) {
      switch (this.kind) {
         case 0:
            String value = text.layout.input.text.value;
            // Both ends are computed from the same raw offset, so an offset inside a multi-unit
            // character widens to cover that whole character.
            return ComposeText.range(GraphemeUtils.graphemeStart(value, offset), GraphemeUtils.graphemeEnd(value, offset));
         default:
            return text.layout.wordBoundary(offset);
      }
   }
}
