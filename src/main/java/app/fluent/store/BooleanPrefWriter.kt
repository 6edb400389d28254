/*
 * Picks one of seven boolean keys by mode and passes it with flag to e on the received b_2; modes
 * 0 to 5 each have their own key, and any other mode selects ONBOARDING_DONE.
 */
package app.fluent.store

import k4.b_2

class BooleanPrefWriter(private val mode: Int, private val flag: Boolean) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
        val prefs = p as b_2
        when (mode) {
            0 -> prefs.e(AppStore.SHOW_HINTS, flag)
            1 -> prefs.e(AppStore.LEARNING_ENABLED, flag)
            2 -> prefs.e(AppStore.SOUND_ENABLED, flag)
            3 -> prefs.e(AppStore.VIBRATION_ENABLED, flag)
            4 -> prefs.e(AppStore.AUTO_SEND, flag)
            5 -> prefs.e(AppStore.KEEP_HISTORY, flag)
            else -> prefs.e(AppStore.ONBOARDING_DONE, flag)
        }
        return Unit
    }
}
