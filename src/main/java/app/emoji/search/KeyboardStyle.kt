package app.emoji.search

/** Resolved theme state for one keyboard, plus the built-in dark and light [ColorScheme]s. */
data class KeyboardStyle(
    val host: KeyboardHost,
    val dark: Boolean,
    val colors: ColorScheme,
    val keyCornerDp: Float,
    val pillKeys: Boolean,
    val accentPeriod: Boolean,
) {
    companion object {
        /**
         * The colors are positional in ColorScheme's parameter order. 0xFF… is a Long literal, and
         * toInt keeps the opaque ARGB bits as a negative Int.
         */
        val DARK_COLORS = ColorScheme(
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
        val LIGHT_COLORS = ColorScheme(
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
