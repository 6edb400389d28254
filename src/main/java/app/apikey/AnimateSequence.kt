/*
 * Drives a shared animated value toward 1f inside a suspendable body whose tween is chosen by
 * kind. invoke makes a fresh instance through h and starts it with j, and j records its progress
 * in label so that a resumed call goes straight to the finishing branch.
 */
package app.apikey

/** Coroutine body that animates [value] to 1 with a tween chosen by [kind]. */
class AnimateSequence(
    @JvmField val kind: Int,
    completion: a8.c_2?,
    @JvmField val value: q.c_2,
) : c8.i_2(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField var label: Int = 0

    /**
     * Returns a new instance with the same value and label 0. Any kind outside 0 to 4 becomes 5,
     * which picks the else tween.
     */
    override fun h(completion: a8.c_2?, input: Any?): a8.c_2 =
        when (kind) {
            0 -> AnimateSequence(0, completion, value)
            1 -> AnimateSequence(1, completion, value)
            2 -> AnimateSequence(2, completion, value)
            3 -> AnimateSequence(3, completion, value)
            4 -> AnimateSequence(4, completion, value)
            else -> AnimateSequence(5, completion, value)
        }

    override fun invoke(scope: Any?, completion: Any?): Any? {
        val coroutineScope = scope as u8.v_2
        return (h(completion as a8.c_2, coroutineScope) as AnimateSequence).j(Unit)
    }

    override fun j(result: Any?): Any? {
        when (label) {
            0 -> {
                v7.a_2.e(result)
                val spec =
                    when (kind) {
                        // Kinds 1 to 4 share bounceEasing and mask 2. Kind 0 passes null with mask
                        // 6.
                        0 -> q.d_2.k(350, 0, null, 6)
                        1 -> q.d_2.k(1100, 0, FluentScreen.bounceEasing, 2)
                        2 -> q.d_2.k(560, 0, FluentScreen.bounceEasing, 2)
                        3 -> q.d_2.k(520, 0, FluentScreen.bounceEasing, 2)
                        4 -> q.d_2.k(520, 0, FluentScreen.bounceEasing, 2)
                        else -> q.d_2.k(360, 0, SlideMotion.easing, 2)
                    }
                // label is set before the call so that, if the call suspends, the later resume
                // enters branch 1 and returns Unit instead of starting a second animation.
                label = 1
                val outcome = q.c_2.c(value, 1f, spec, null, this, 12)
                if (outcome === b8.a_2.COROUTINE_SUSPENDED) {
                    return outcome
                }
            }
            1 -> v7.a_2.e(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
