package app.fluent.ui

import com.pelvora.fluent.MainActivity

/**
 * Tab bar content: the activity's TabBar for the screen held in selectedScreen.
 */
class ActivityOverlayContent(
    val activity: MainActivity,
    val bottomPadding: Float,
    val selectedScreen: v0.w0_2<*>
) : j8.f_2 {

    override fun a(p0: Any?, p1: Any?, p2: Any?): Any {
        val scope = p0 as p.x_2
        val composer = p1 as v0.r_2
        val flags = p2 as Int

        val screen = selectedScreen.value as Screen?
        val changed = composer.f(selectedScreen)
        // The callback is rebuilt and stored only when selectedScreen changed or the slot still
        // holds v0.n_2.a; otherwise the stored one is reused.
        val onSelect = composer.K().let {
            if (changed || it == v0.n_2.a) {
                val callback = d0.q_2(selectedScreen, 6)
                composer.f0(callback)
                callback
            } else {
                it
            }
        } as j8.c_2

        activity.TabBar(screen, bottomPadding, onSelect, composer, 0)
        return Unit
    }
}
