/*
 * Keeps any object in the public wrapped field of a binder stub constructed with a fixed interface
 * name string.
 */
package app.dynamic.wrapper;

import binder.BinderStub;

public final class ObjectWrapper extends BinderStub {
   public final Object wrapped;

   public ObjectWrapper(Object wrapped) {
      super("com.google.android.gms.dynamic.IObjectWrapper", 4);
      this.wrapped = wrapped;
   }
}
