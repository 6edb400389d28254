package app.core.util

class SizedContentLambda(
    val packedSize: Long,
    val modifier: h1.r_2
) : (Any?, Any?) -> Any? {
    override fun invoke(scopeContext: Any?, p2: Any?): Any? {
        val scope = scopeContext as v0.r_2
        val w_out = (p2 as Number).toInt()
        // When scope.N returns false, none of the body below runs.
        if (scope.N((w_out and 1), (w_out and 3) != 2)) {
            val n_out = packedSize
            // A packedSize equal to this constant applies modifier with no explicit width or
            // height.
            if (n_out != 9205357640488583168L) {
                scope.V(-1244013944)
                // Width comes from c3.h_2.b and height from c3.h_2.a of the same packed value.
                val width = c3.h_2.b(n_out)
                val height = c3.h_2.a(n_out)
                val placedModifier = androidx.compose.foundation.layout.c_2.g(modifier, width, height, 0.0F, 0.0F, 12)
                val sizedContentModifier = x.k_2.d(h1.c_2.g, false)
                val k_out = java.lang.Long.hashCode(scope.T)
                val m3 = scope.l()
                val m2 = h1.a_2.c(placedModifier, scope)
                val j_out = f2.j_2.b
                scope.Y()
                if (scope.S) {
                    scope.k(j_out)
                } else {
                    scope.i0()
                }
                v0.b_2.v(f2.j_2.f, sizedContentModifier, scope)
                v0.b_2.v(f2.j_2.e, m3, scope)
                val i_out = f2.j_2.g
                if (scope.S || scope.K() != k_out) {
                    a0.q_2.s(k_out, scope, k_out, i_out)
                }
                v0.b_2.v(f2.j_2.d, m2, scope)
                d0.g_2.b(null, scope, 0, 1)
                scope.p(true)
                scope.p(false)
            } else {
                // The two branches pass different keys to scope.V.
                scope.V(-1243644858)
                d0.g_2.b(modifier, scope, 0, 0)
                scope.p(false)
            }
        } else {
            scope.Q()
        }
        return Unit
    }
}
