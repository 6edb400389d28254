package app.ui

import app.unit.PixelRect
import kotlin.jvm.internal.Ref

class PositionLambda(
    private val result: Ref.LongRef,
    private val owner: PopupHostLayout,
    private val anchorSize: PixelRect,
    private val anchorPosition: Long,
    private val popupSize: Long
): Function0<Unit> {
    /**
     * invoke returns Unit, so the computed position is handed back through result.
     */
    override fun invoke() {
        var position = owner.positionProvider.calculatePosition(anchorSize,anchorPosition,owner.parentLayoutDirection,popupSize)
        result.element = position
    }
}
