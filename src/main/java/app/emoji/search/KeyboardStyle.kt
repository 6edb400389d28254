package app.emoji.search

import android.content.Context

/** Resolved theme state for one keyboard, plus the built-in dark and light [KeyboardColors]s. */
data class KeyboardStyle(
    val host: KeyboardHost,
    val dark: Boolean,
    val colors: KeyboardColors,
    val keyCornerDp: Float,
    val pillKeys: Boolean,
    val accentPeriod: Boolean,
) {
    companion object {
        fun forTheme(context: Context, themeMode: String = "auto"): KeyboardStyle =
            KeyboardThemeFactory.create(KeyboardThemeFactory(), context, themeMode, 0)

        fun create(context: Context): KeyboardStyle = forTheme(context)

        /**
         * The colors are positional in KeyboardColors' parameter order. 0xFF… is a Long literal, and
         * toInt keeps the opaque ARGB bits as a negative Int.
         */
        val DARK_COLORS = KeyboardColors(
            0xFF000000.toInt(),
            0xFF2C2C2E.toInt(),
            0xFF48484A.toInt(),
            0xFF1C1C1E.toInt(),
            0xFF3A3A3C.toInt(),
            0xFF1C1C1E.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFAEAEB2.toInt(),
            0xFFEBEBF5.toInt(),
            0xFF2C2C2E.toInt(),
            0xFF38383A.toInt(),
            0xFFFFFFFF.toInt(),
        )
        /**
         * Slots must stay in the same order as DARK_COLORS, because each position means the same
         * role in both schemes.
         */
        val LIGHT_COLORS = KeyboardColors(
            0xFFF2F2F7.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFD1D1D6.toInt(),
            0xFFE3E3E8.toInt(),
            0xFFC7C7CC.toInt(),
            0xFFE3E3E8.toInt(),
            0xFF000000.toInt(),
            0xFF000000.toInt(),
            0xFF6C6C70.toInt(),
            0xFF3C3C43.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFD1D1D6.toInt(),
            0xFF000000.toInt(),
        )
    }
}
