/*
 * A two-argument composable body that takes a composer and a changed bit mask. When packedSize
 * differs from one fixed constant, it emits a layout node sized from the width and height read out
 * of packedSize. Otherwise it passes the modifier straight to d0.g_2.b.
 */
package app.core.util

class SizedContentLambda(
    val packedSize: Long,
    val modifier: h1.r_2
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as v0.r_2
        val changed = (p2 as Number).toInt()
        // When composer.N returns false, none of the body below runs.
        if (composer.N((changed and 1), (changed and 3) != 2)) {
            // When packedSize equals this constant, the else branch runs and no size is applied.
            if (packedSize != 9205357640488583168L) {
                composer.V(-1244013944)
                val width = c3.h_2.b(packedSize)
                val height = c3.h_2.a(packedSize)
                val placedModifier = androidx.compose.foundation.layout.c_2.g(modifier, width, height, 0.0F, 0.0F, 12)
                val measurePolicy = x.k_2.d(h1.c_2.g, false)
                val compositeKeyHash = java.lang.Long.hashCode(composer.T)
                val localMap = composer.l()
                val materialized = h1.a_2.c(placedModifier, composer)
                val factory = f2.j_2.b
                composer.Y()
                // composer.S chooses between creating the node from factory and calling
                // composer.i0.
                if (composer.S) {
                    composer.k(factory)
                } else {
                    composer.i0()
                }
                v0.b_2.v(f2.j_2.f, measurePolicy, composer)
                v0.b_2.v(f2.j_2.e, localMap, composer)
                val setCompositeKeyHash = f2.j_2.g
                // The key hash is written only when S is set or the stored value differs.
                if (composer.S || composer.K() != compositeKeyHash) {
                    a0.q_2.s(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
                }
                v0.b_2.v(f2.j_2.d, materialized, composer)
                d0.g_2.b(null, composer, 0, 1)
                // p(true) closes the node and p(false) closes the group opened by V, so this
                // branch needs both calls, while the other branch needs only p(false).
                composer.p(true)
                composer.p(false)
            } else {
                // The two branches pass different keys to composer.V.
                composer.V(-1243644858)
                d0.g_2.b(modifier, composer, 0, 0)
                composer.p(false)
            }
        } else {
            // composer.Q runs only when composer.N returns false.
            composer.Q()
        }
        return Unit
    }
}
