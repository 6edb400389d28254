package app.bubble

/** The glyphs a [GlyphRenderer] can draw. */
enum class IconKind { MIC }
