/*
 * Sets the view's bottom padding to the combined navigation-bar and tappable-element inset,
 * zeroing the other sides, and returns the insets unchanged.
 */
package app.emoji.search

import android.view.View
import android.view.WindowInsets

class NavBarInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        val navBarInsets = insets.getInsets(WindowInsets.Type.navigationBars() or WindowInsets.Type.tappableElement())
        // Only re-pads when the value differs, since setPadding requests a new layout.
        if (v.paddingBottom != navBarInsets.bottom) {
            v.setPadding(0, 0, 0, navBarInsets.bottom)
        }
        return insets
    }
}
