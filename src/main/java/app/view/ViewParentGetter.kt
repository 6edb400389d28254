/*
 * Keeps a function reference that returns a view parent's parent, or null.
 */
package app.view

import android.view.ViewParent

private object ViewParentGetter {
    val parentGetter: (ViewParent) -> ViewParent? = ViewParent::getParent
}
