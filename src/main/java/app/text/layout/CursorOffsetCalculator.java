/*
 * Builds the selection anchor for a drag. It takes the word around offset, clamps both ends of the
 * word to the target line, and returns whichever end lies away from the fixed anchor.
 */
package app.text.layout;

import app.specs.LayoutResult;
import app.specs.LineLayout;
import app.specs.TextConstants;
import base.LazyValue;
import functions.Callback;

public final class CursorOffsetCalculator implements Callback {
   public final int anchor;
   public final int offset;
   public final SelectableText owner;
   public final SelectionLayout layout;
   public final Object lazyLine;

   public CursorOffsetCalculator(SelectableText owner, int offset, int anchor, SelectionLayout layout, LazyValue lazyLine) {
      this.owner = owner;
      this.offset = offset;
      this.anchor = anchor;
      this.layout = layout;
      this.lazyLine = lazyLine;
   }

   @Override
   public final Object invoke() {
      // The target line comes from lazyLine and may lie past the last line of the layout.
      int line = ((Number)((LazyValue)this.lazyLine).getValue()).intValue();
      boolean singleDirectional = this.layout.isSingleDirection();
      boolean crossed = this.layout.crossStatus() == CrossStatus.CROSSED;
      SelectableText text = this.owner;
      LayoutResult result = text.layout;
      int offset = this.offset;
      long bounds = result.wordBoundary(offset);
      LayoutResult lineResult = text.layout;
      LineLayout lines = lineResult.paragraphs;
      int defaultRange = TextConstants.DEFAULT;
      // wordBoundary packs the word start in the high 32 bits and the word end in the low 32 bits.
      int start = (int)(bounds >> 32);
      int startLine = lines.lineForOffset(start);
      int lineCount = lines.lineCount;
      // keep the word start on the selected line
      if (startLine != line) {
         // A line at or past lineCount is clamped to the last line, so an offset beyond the text
         // still lands on real text.
         if (line >= lineCount) {
            start = lineResult.lineStart(lineCount - 1);
         } else {
            start = lineResult.lineStart(line);
         }
      }

      int end = (int)(bounds & 4294967295L);
      // keep the word end on the selected line
      if (lines.lineForOffset(end) != line) {
         if (line >= lineCount) {
            end = lines.lineEnd(lineCount - 1, false);
         } else {
            end = lines.lineEnd(line, false);
         }
      }

      int anchor = this.anchor;
      // If the word start already equals the fixed anchor, the selection extends to the word end,
      // and the next check does the reverse, so the selection never collapses to empty.
      if (start == anchor) {
         return text.anchorAt(end);
      }

      if (end == anchor) {
         return text.anchorAt(start);
      }

      // When exactly one of singleDirectional and crossed holds, end is chosen only if offset is
      // past end; otherwise end is chosen once offset reaches start. For example, word 10..15 with
      // offset 12 and neither flag set gives false, and 12 >= 10, so the anchor is 15.
      return text.anchorAt((singleDirectional ^ crossed ? offset > end : offset >= start) ? end : start);
   }
}
