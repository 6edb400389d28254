/*
 * A link click runs onClick whatever the kind is, and the clicked LinkMarker is never read.
 */
package app.apikey

import app.specs.LinkMarker
import functions.Callback

class ActionWrapper(val onClick: Callback, val kind: Int) {
    fun onLinkClicked(annotation: LinkMarker) {
        when (kind) {
            0 -> onClick.invoke()
            else -> onClick.invoke()
        }
    }
}
