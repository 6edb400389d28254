/*
 * Draw-cache callback that builds a selection handle image sized from the drawing width, tints it
 * with the handle color, and installs a drawer that paints it.
 */
package app.text.layout;

import draw.DrawCache;
import functions.ActionCallback;
import functions.Callback;
import graphics.HandleImage;
import graphics.TintFilter;

public final class DragCallback implements ActionCallback {
   public final boolean isStart;
   public final Callback onEnd;
   public final long handleColor;

   public DragCallback(long handleColor, Callback onEnd, boolean isStart) {
      this.handleColor = handleColor;
      this.onEnd = onEnd;
      this.isStart = isStart;
   }

   @Override
   public final Object invoke(Object value) {
      DrawCache cache = (DrawCache)value;
      // the radius is half of the drawing width
      HandleImage image = RecognizerError.createHandleImage(cache, Float.intBitsToFloat((int)(cache.target.size() >> 32)) / 2.0F);
      TintFilter filter = new TintFilter(this.handleColor, 5);
      // onEnd and isStart pass unchanged to the drawer.
      return cache.onDraw(new HandleDrawer(this.onEnd, this.isStart, image, filter));
   }
}
