/*
 * Callback that rereads the secondary source's packed offset on every call, so its boolean answer
 * follows later changes. Both kinds run the same test.
 */
package app.text.layout;

import functions.Callback;

public final class HasSelectionCheck implements Callback {
   public final int kind;
   public final OffsetSource secondary;

   public HasSelectionCheck(OffsetSource secondary, int kind) {
      this.kind = kind;
      this.secondary = secondary;
   }

   @Override
   public final Object invoke() {
      // true when the offset is specified
      switch (this.kind) {
         case 0:
            return (this.secondary.offset() & 9223372034707292159L) != 9205357640488583168L;
         default:
            return (this.secondary.offset() & 9223372034707292159L) != 9205357640488583168L;
      }
   }
}
