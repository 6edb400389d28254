package app.fluent.ui

import com.pelvora.fluent.MainActivity

/**
 * caseIndex picks the body, and with it how firstArg, secondArg and p0..p2 are cast.
 */
class ActivityOverlayContent(
    val activity: MainActivity,
    val offset: Float,
    val visibilityState: v0.w0_2<*>
) : j8.f_2 {

    override fun a(p0: Any?, p1: Any?, p2: Any?): Any {
        val scope = p0 as p.x_2
        val composer = p1 as v0.r_2
        val flags = p2 as Int

        val screen = visibilityState.value as Screen?
        val changed = composer.f(visibilityState)
        // The callback is rebuilt and stored only when visibilityState changed or the slot still
        // holds v0.n_2.a; otherwise the stored one is reused.
        val callback = composer.K().let {
            if (changed || it == v0.n_2.a) {
                val callback = d0.q_2(visibilityState, 6)
                composer.f0(callback)
                callback
            } else {
                it
            }
        } as j8.c_2

        activity.TabBar(screen, offset, callback, composer, 0)
        return Unit
    }
}
