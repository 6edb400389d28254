/*
 * Compose content lambda that provides the stored view settings through Locals.viewSettings to a
 * nested block. That block receives the range, the single-line flag, the modifier and the offset
 * source.
 */
package app.text.layout;

import base.Unit;
import composable.ComposableBlocks;
import compose.Composables;
import compose.ComposerHandle;
import compose.ProvidedValue;
import functions.Function2;
import platform.Locals;
import platform.ViewSettings;
import ui.ViewModifier;

public final class ComposeContent implements Function2 {
   public final long range;
   public final ViewModifier modifier;
   public final ViewSettings scope;
   public final OffsetSource offsetSource;
   public final boolean singleLine;

   public ComposeContent(ViewSettings scope, long range, boolean singleLine, ViewModifier modifier, OffsetSource offsetSource) {
      this.scope = scope;
      this.range = range;
      this.singleLine = singleLine;
      this.modifier = modifier;
      this.offsetSource = offsetSource;
   }

   @Override
   public final Object invoke(Object p0, Object p1) {
      ComposerHandle composer = (ComposerHandle)p0;
      int changed = ((Number)p1).intValue();
      boolean needsUpdate;
      // needsUpdate is false only when the low two bits of changed are exactly 2. For example,
      // changed 6 gives 6 & 3 = 2 and allows skipping, while changed 1 gives 1 and forces the body
      // to run.
      if ((changed & 3) != 2) {
         needsUpdate = true;
      } else {
         needsUpdate = false;
      }

      // The composer decides from bit 0 and needsUpdate whether to run the body. When it does not,
      // skipToGroupEnd keeps the group structure intact for later recompositions.
      if (composer.shouldExecute(changed & 1, needsUpdate)) {
         ProvidedValue provided = Locals.viewSettings.provides(this.scope);
         Composables.provide(provided, ComposableBlocks.create(1260045569, new HandleContent(this.range, this.singleLine, this.modifier, this.offsetSource), composer), composer, 56);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }
}
