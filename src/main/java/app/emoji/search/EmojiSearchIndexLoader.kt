/*
 * Loads the bundled emoji table, drops glyphs the default font cannot draw, and keeps the recently
 * used list in shared preferences. loadEmojis fills EmojiPanel.variants and
 * EmojiPanel.sectionCache as a side effect and returns the cached sections while that cache is
 * set. addRecent reads the stored list through loadRecent, moves the emoji to the front and writes
 * it back.
 */
package app.emoji.search

import android.content.Context
import android.graphics.Paint

internal object EmojiSearchIndexLoader {
    // (emoji, lowercase name) pairs for search, built on first use by EmojiSearchView.
    @Volatile
    var nameIndex: List<Pair<String, String>>? = null


    /** Built once from the bundled table and cached; synchronized so only one caller parses it. */
    @Synchronized
    fun loadEmojis(context: Context): List<Pair<String, List<String>>> {
        EmojiPanel.sectionCache?.let { return it }
        val paint = Paint()
        val allVariants = HashMap<String, List<String>>()
        // Each data line: "name<TAB>emoji[,variant…] emoji…"
        val sections = context.assets.open("keyboard/emoji.txt").bufferedReader()
            .readLines()
            .filter { !it.startsWith("#") && it.contains('\t') }
            .map { line ->
                val fields = line.substringAfter('\t').split(' ')
                val emojisForLine = fields.filter(String::isNotEmpty).mapNotNull { field ->
                    val variants = field.split(',').filter(paint::hasGlyph)
                    val glyph = variants.firstOrNull()
                    // Variants are recorded only when two or more render, which is what makes a
                    // cell long-pressable.
                    if (glyph != null && variants.size > 1) {
                        for (variant in variants) allVariants[variant] = variants
                    }
                    glyph
                }
                line.substringBefore('\t') to emojisForLine
            }
            .filter { it.second.isNotEmpty() }
        EmojiPanel.variants = allVariants
        EmojiPanel.sectionCache = sections
        return sections
    }

    fun loadRecent(context: Context): List<String> =
        context.getSharedPreferences("keyboard_emoji", Context.MODE_PRIVATE)
            .getString("recent", "").orEmpty().split(' ').filter(String::isNotEmpty)

    fun addRecent(context: Context, emoji: String) {
        // Most recent first, without duplicates, at most 32 entries.
        val head = listOf(emoji)
        val rest = loadRecent(context).filter { it != emoji }
        // Example: stored x y z, adding y gives y x z.
        val recent = (head + rest).take(32)

        context.getSharedPreferences("keyboard_emoji", Context.MODE_PRIVATE)
            .edit().putString("recent", recent.joinToString(" ")).apply()
    }
}
