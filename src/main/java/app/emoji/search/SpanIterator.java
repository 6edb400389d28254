/*
 * Decides whether an item fits on the current line of a wrapping layout, using packed longs with
 * the main axis in the high 32 bits and the cross axis in the low 32 bits. findSpan checks the
 * cross axis first, then the main axis of the current line. If the item fits on neither, it
 * retries once on a fresh line unless it is already on a retry.
 */
package app.emoji.search;

import packed.PackedOffset;
import spans.SpanHost;
import spans.SpanRange;
import spans.SpanResult;
import units.Limits;

public final class SpanIterator {
   public final Object host;
   public final int offset;
   public final long position;
   public final int startIndex;

   /**
    * findSpan casts host to SpanHost, so any instance that calls it must come from this
    * constructor.
    */
   public SpanIterator(SpanHost host, long position, int startIndex, int offset) {
      this.host = host;
      this.position = position;
      this.startIndex = startIndex;
      this.offset = offset;
   }

   public SpanIterator(int startIndex, int offset, long position, String host) {
      this.host = host;
      this.startIndex = startIndex;
      this.offset = offset;
      this.position = position;
   }

   public final SpanResult probeSpan(SpanRange range, boolean isLastItem, int lineIndex, int crossAxisTotal, int leftSpace, int indexInLine) {
      if (range.isLastInContainer) {
         ((SpanHost)this.host).getClass();
      }

      return null;
   }

   public final SpanRange findSpan(boolean isLastItem, int indexInLine, long remaining, PackedOffset itemSize, int lineIndex, int crossAxisTotal, int lineCrossAxisSize, boolean wrapping, boolean ellipsis) {
      SpanHost host = (SpanHost)this.host;
      int nextCrossAxisTotal = crossAxisTotal + lineCrossAxisSize;
      // A missing item size ends the line at once, with the same result as a cross-axis overflow.
      if (itemSize == null) {
         return new SpanRange(true, true);
      }

      // For example, remaining cross room 40 and item cross size 50 give 40 - 50 < 0, so the item
      // is rejected.
      long size = itemSize.value;
      host.getClass();
      // the item does not fit into the remaining cross axis space
      if (lineIndex >= Integer.MAX_VALUE || (int)(remaining & 4294967295L) - (int)(size & 4294967295L) < 0) {
         return new SpanRange(true, true);
      }

      // the item still fits into the current line
      if (indexInLine == 0 || indexInLine < Integer.MAX_VALUE && (int)(remaining >> 32) - (int)(size >> 32) >= 0) {
         Math.max(lineCrossAxisSize, (int)(size & 4294967295L));
         // With remaining main room 100 and item main size 30, 100 - 30 = 70 >= 0, so the item
         // fits. The first item of a line (indexInLine 0) is always accepted on the main axis,
         // even if it is wider than the line.
         return new SpanRange(false, false);
      }

      // On a retry line the item still does not fit, so this gives up rather than wrapping again;
      // this limits the recursion to one level.
      if (wrapping) {
         return new SpanRange(true, true);
      }

      // retry on the next line
      long nextRemaining = PackedOffset.pack(Limits.maxWidth(this.position), (int)(remaining & 4294967295L) - this.offset - lineCrossAxisSize);
      // The fresh line gets its main room from position. Its cross room is reduced by offset plus
      // the current line's cross size, and the item's main size is reduced by startIndex.
      long nextSize = PackedOffset.pack((int)(size >> 32) - this.startIndex, (int)(4294967295L & size));
      // The nested call starts at indexInLine 0 with wrapping true, so it returns (false,false)
      // when the cross axis still fits and (true,true) when it does not.
      SpanRange next = this.findSpan(isLastItem, 0, nextRemaining, new PackedOffset(nextSize), lineIndex + 1, nextCrossAxisTotal, 0, true, false);
      // Always reports a line break. The second flag is copied from the retry, so it is true only
      // when the item fits on neither line.
      return new SpanRange(true, next.isLastInContainer);
   }
}
