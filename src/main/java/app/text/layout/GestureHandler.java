/*
 * Sets up magnifiers. Kinds 0 and 3 build a magnifier from a center callback plus a size handler,
 * and those size handlers are kinds 1 and 2 of this same class. Kinds 1 and 2 convert a dp size to
 * whole pixels and store it in the shared state.
 */
package app.text.layout;

import base.Unit;
import compose.MutableValue;
import functions.ActionCallback;
import functions.Callback;
import magnifier.Magnifiers;
import units.ScreenDensity;
import units.SizeDp;
import units.SizePx;

public final class GestureHandler implements ActionCallback {
   public final int kind;
   public final ScreenDensity density;
   public final MutableValue state;

   public GestureHandler(ScreenDensity density, MutableValue state, int kind) {
      this.kind = kind;
      this.density = density;
      this.state = state;
   }

   @Override
   public final Object invoke(Object value) {
      switch (this.kind) {
         case 0: {
            Callback center = (Callback)value;
            // Kind 0 pairs OffsetLambda kind 0 with size handler kind 1, and the default branch
            // pairs OffsetLambda kind 1 with kind 2. Both pairs share the same density and state.
            return Magnifiers.create(new OffsetLambda(center, 0), new GestureHandler(this.density, this.state, 1));
         }
         case 1: {
            SizeDp size = (SizeDp)value;
            // Each dimension is rounded separately; for example, 100 x 40 dp at density 2.5 gives
            // 250 x 100 px, packed as 250 << 32 | 100.
            float width = SizeDp.width(size.packed);
            ScreenDensity density = this.density;
            // pixel width in the high half, pixel height in the low half
            long packed = (long)density.roundToPx(width) << 32 | density.roundToPx(SizeDp.height(size.packed)) & 4294967295L;
            SizePx pixels = new SizePx(packed);
            // Writing the shared state is the only effect of this branch.
            this.state.setValue(pixels);
            return Unit.INSTANCE;
         }
         case 2: {
            SizeDp size = (SizeDp)value;
            float width = SizeDp.width(size.packed);
            ScreenDensity density = this.density;
            // Same conversion as kind 1. Masking the height keeps a negative value from
            // sign-extending into the width half.
            long packed = (long)density.roundToPx(width) << 32 | density.roundToPx(SizeDp.height(size.packed)) & 4294967295L;
            SizePx pixels = new SizePx(packed);
            this.state.setValue(pixels);
            return Unit.INSTANCE;
         }
         default: {
            Callback center = (Callback)value;
            return Magnifiers.create(new OffsetLambda(center, 1), new GestureHandler(this.density, this.state, 2));
         }
      }
   }
}
