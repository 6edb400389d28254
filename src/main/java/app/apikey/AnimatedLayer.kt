/*
 * Passes values derived from progress.d() to the given layer, with kind choosing which values.
 * Kinds 1 and 4 both pass only the progress itself to a.
 */
package app.apikey

/** Graphics-layer block driven by an animation progress value; [kind] selects the effect. */
class AnimatedLayer(
    @JvmField val progress: q.c_2,
    @JvmField val kind: Int,
) : (o1.e0_2) -> Unit {
    override fun invoke(layer: o1.e0_2) {
        when (kind) {
            0 -> {
                val value = (progress.d() as Number).toFloat()
                // At progress 0.5 this passes 0.5 to a and 1.03 to both f and g, so f and g grow
                // from 1 to 1.06 as progress rises.
                layer.a(1f - value)
                val s = 1f + (value * 0.06f)
                layer.f(s)
                layer.g(s)
            }
            1 -> layer.a((progress.d() as Number).toFloat())
            2 -> {
                layer.a((progress.d() as Number).toFloat())
                layer.s((1f - (progress.d() as Number).toFloat()) * 28f)
            }
            3 -> {
                layer.a((progress.d() as Number).toFloat())
                layer.s((1f - (progress.d() as Number).toFloat()) * 20f)
            }
            4 -> {
                layer.a((progress.d() as Number).toFloat())
            }
            else -> {
                // The factor 500 gives 500 at progress 0 and 0 at progress 1, as the factors 28
                // and 20 do for kinds 2 and 3.
                layer.s((1f - (progress.d() as Number).toFloat()) * 500f)
                layer.a((progress.d() as Number).toFloat())
            }
        }
    }
}
