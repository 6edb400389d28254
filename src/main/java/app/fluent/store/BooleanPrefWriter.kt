package app.fluent.store

import k4.b_2

class BooleanPrefWriter(private val mode: Int, private val flag: Boolean) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
        val p0 = p as b_2
        // Modes 0 to 5 each set one flag; any other mode, even negative, sets ONBOARDING_DONE.
        when (mode) {
            0 -> p0.e(AppStore.SHOW_HINTS, flag)
            1 -> p0.e(AppStore.LEARNING_ENABLED, flag)
            2 -> p0.e(AppStore.SOUND_ENABLED, flag)
            3 -> p0.e(AppStore.VIBRATION_ENABLED, flag)
            4 -> p0.e(AppStore.AUTO_SEND, flag)
            5 -> p0.e(AppStore.KEEP_HISTORY, flag)
            else -> p0.e(AppStore.ONBOARDING_DONE, flag)
        }
        return Unit
    }
}
