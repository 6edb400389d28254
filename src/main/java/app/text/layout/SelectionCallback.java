/*
 * Semantics callback that publishes one selection handle's info. The info holds which end the
 * handle is, its current position, its anchor side and whether that position is specified.
 */
package app.text.layout;

import base.Unit;
import functions.ActionCallback;
import semantics.SemanticsReceiver;
import textops.SelectionStyle;

public final class SelectionCallback implements ActionCallback {
   public final boolean isLeft;
   public final boolean isStart;
   public final OffsetSource selection;

   public SelectionCallback(OffsetSource selection, boolean isStart, boolean isLeft) {
      this.selection = selection;
      this.isStart = isStart;
      this.isLeft = isLeft;
   }

   @Override
   public final Object invoke(Object receiver) {
      SemanticsReceiver semantics = (SemanticsReceiver)receiver;
      // The position is read when the semantics are built, not when this callback is created.
      long position = this.selection.offset();
      SelectionStyle style;
      // isStart picks the start or end style independently of isLeft, so a start handle can still
      // anchor to the right.
      if (this.isStart) {
         style = SelectionStyle.SelectionStart;
      } else {
         style = SelectionStyle.SelectionEnd;
      }

      HandleAnchor anchor;
      if (this.isLeft) {
         anchor = HandleAnchor.Left;
      } else {
         anchor = HandleAnchor.Right;
      }

      // the last flag tells whether the position is specified
      semantics.set(SelectionKeys.HANDLE_INFO, new HandleInfo(style, position, anchor, (position & 9223372034707292159L) != 9205357640488583168L));
      return Unit.INSTANCE;
   }
}
