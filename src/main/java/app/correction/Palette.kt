package app.correction

/**
 * Colours of the floating overlays (bubble and recording capsule): [surface] fills the shape,
 * [content] draws the glyph and text, [accent] marks recording.
 */
data class Palette(
    val isLight: Boolean,
    val surface: Int,
    val content: Int,
    val accent: Int,
) {
    companion object {
        val LIGHT = Palette(true, 0xFFFFFFFF.toInt(), 0xFF1C1C1E.toInt(), 0xFFFF3B30.toInt())
        val DARK = Palette(false, 0xFF2C2C2E.toInt(), 0xFFFFFFFF.toInt(), 0xFFFF453A.toInt())
        /** Used before any setting is read: a mid-grey that shows on light and dark apps alike. */
        val neutral = Palette(false, 0xFF48484A.toInt(), 0xFFFFFFFF.toInt(), 0xFFFF453A.toInt())
        /** Theme ids that name a palette; any other saved value means "auto". */
        val themeIds = listOf("light", "dark")
    }
}
