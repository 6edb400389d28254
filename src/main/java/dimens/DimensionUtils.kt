package dimens

import kotlin.math.roundToInt

/** Rounds a pixel size computed from dp to whole pixels. */
object DimensionUtils {
    fun toPixels(px: Float): Int = px.roundToInt()
}
