package app.emoji.search

import android.view.View
import android.view.WindowInsets

/** Pads the view's bottom by the navigation-bar / tappable-element inset on every attach, then
 * requests a fresh insets pass. The padding is only reset when the value actually changed. */
internal val InsetsPaddingListener = object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // Without root insets, the padding is left as is but insets are still requested.
        v.rootWindowInsets?.let { rawInsets ->
            val bottom = rawInsets.getInsets(WindowInsets.Type.navigationBars() or WindowInsets.Type.tappableElement()).bottom
            // Left, top and right padding are zeroed, and the view is padded only when the bottom
            // value differs.
            if (v.paddingBottom != bottom) v.setPadding(0, 0, 0, bottom)
        }
        v.requestApplyInsets()
    }
    override fun onViewDetachedFromWindow(v: View) = Unit
}
