package app.emoji.search

/**
 * One titled group of emoji within the keyboard's grid.
 */
internal data class Section(
    val title: String,
    val items: List<String>,
    /** Scroll position at which this section starts in the grid; the target of a tab tap. */
    var top: Int = 0,
    var gridTop: Int = 0,
    var bottom: Int = 0,
)
