/*
 * Turns one transfer function of an RGB color space into a Double-to-Double function, with kind
 * choosing which one.
 */
package app.colorspace

import math.MathUtils

/** Applies one of the transfer functions of [colorSpace], selected by [kind]. */
public class ConversionMapper(public val colorSpace: RgbColorSpace, public val kind: Int) : (Double) -> Double {
    /**
     * Kind 0 clamps the input to eotfAlpha..eotfBeta and then applies inputTransfer; any other
     * kind applies outputTransfer and then clamps its result.
     */
    public override fun invoke(value: Double): Double = when (kind) {
        0 -> colorSpace.inputTransfer.transform(
            MathUtils.clamp(value, colorSpace.eotfAlpha, colorSpace.eotfBeta),
        )
        else -> MathUtils.clamp(
            colorSpace.outputTransfer.transform(value),
            colorSpace.eotfAlpha,
            colorSpace.eotfBeta,
        )
    }
}
