/*
 * Computes a popup's position from the owner's position provider, given parent bounds, window
 * size, layout direction and popup size, and stores it in the shared LongRef for the caller to
 * read after invoke.
 */
package app.ui

import app.unit.PixelRect
import kotlin.jvm.internal.Ref

class PositionLambda(
    private val result: Ref.LongRef,
    private val owner: PopupHostLayout,
    private val parentBounds: PixelRect,
    private val windowSize: Long,
    private val popupSize: Long
): Function0<Unit> {
    override fun invoke() {
        result.element = owner.positionProvider.calculatePosition(parentBounds,windowSize,owner.parentLayoutDirection,popupSize)
    }
}
