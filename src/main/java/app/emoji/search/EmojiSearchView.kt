/*
 * Builds a keyboard panel with a header (a back arrow and a rounded pill showing the query) above
 * a horizontally scrolling strip of emoji results. setQuery is the single update path: it renders
 * the query, picks the results and rebuilds the strip. A blank query shows recent emoji; other
 * queries run a name search. The name index is built on the first such search, under a lock on
 * EmojiSearchIndexLoader, and cached in its nameIndex field for later calls. Tapping a result
 * passes that emoji to onPick.
 */
package app.emoji.search

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

/** Emoji search frame (query header + horizontal results strip). */
class EmojiSearchView(
    context: Context,
    val style: KeyboardStyle,
    val onBack: () -> Unit,
    val onPick: (String) -> Unit,
) : LinearLayout(context) {
    /**
     * Shows either the placeholder or the query followed by a bar as a caret; only setQuery writes
     * its text and color.
     */
    val queryText = TextView(context)
    val emojiRow =
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
    val scrollView =
        HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            // emojiRow is the scroll view's only child, so setQuery can swap the results without
            // touching the scroller.
            addView(emojiRow)
        }

    init {
        orientation = VERTICAL
        val colors = style.colors
        setBackgroundColor(colors.background)
        // A clickable view consumes its touches, so taps on empty parts of the panel stop here.
        isClickable = true

        val header =
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    BackArrowView(this@EmojiSearchView, context).apply {
                        contentDescription = "Back to emoji"
                        setOnClickListener {
                            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            onBack()
                        }
                    },
                    LayoutParams(Math.round(dpToPx(context, 44f)), LayoutParams.MATCH_PARENT),
                )
                queryText.textSize = 16f
                queryText.gravity = Gravity.CENTER_VERTICAL
                queryText.setPadding(
                    Math.round(dpToPx(context, 14f)),
                    0,
                    Math.round(dpToPx(context, 14f)),
                    0,
                )
                queryText.background =
                    GradientDrawable().apply {
                        setColor(colors.key)
                        cornerRadius = dpToPx(context, 20f)
                    }
                queryText.maxLines = 1
                // Width 0 with weight 1 lets the pill fill whatever the 44dp back arrow leaves.
                addView(
                    queryText,
                    LayoutParams(0, Math.round(dpToPx(context, 40f)), 1f).apply {
                        rightMargin = Math.round(dpToPx(context, 8f))
                    },
                )
            }
        // Header and strip both use height 0 with weight 1, so they split the panel height
        // equally.
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // Sets the initial state: placeholder text plus recent emoji.
        setQuery("")
    }

    fun setQuery(query: String) {
        queryText.text = if (query.isEmpty()) "Search emoji" else "$query|"
        queryText.setTextColor(if (query.isEmpty()) style.colors.subText else style.colors.text)
        val matches: List<String> =
            if (query.isBlank()) {
                EmojiSearchIndexLoader.loadRecent(context)
            } else {
                // Splits on spaces and hyphens, so "red-heart" gives the tokens red and heart. A
                // non-blank query made only of hyphens gives no tokens and shows "No emoji found".
                val tokens = query.lowercase(Locale.ROOT).split(' ', '-').filter { it.isNotEmpty() }
                if (tokens.isEmpty()) {
                    emptyList()
                } else {
                    // The whole trimmed query is used only for ranking, never for matching.
                    val needle = query.trim().lowercase(Locale.ROOT)
                    // Lazily built (emoji, lowercase name) index, limited to emoji known to the catalog.
                    val names =
                        synchronized(EmojiSearchIndexLoader) {
                            var index = EmojiSearchIndexLoader.nameIndex
                            // Checked inside the lock, so concurrent first searches build the
                            // index only once.
                            if (index == null) {
                                val known = EmojiSearchIndexLoader.loadEmojis(context).flatMap { it.second }.toHashSet()
                                val lines =
                                    BufferedReader(
                                        InputStreamReader(
                                            context.assets.open("keyboard/emoji_names.txt"),
                                            Charsets.UTF_8,
                                        ),
                                        8192,
                                    ).readLines()
                                // Each line is split at its first tab into emoji and lowercase
                                // name; lines whose emoji is not in the catalog are dropped.
                                index =
                                    lines.mapNotNullTo(ArrayList()) { line ->
                                        val emoji = line.substringBefore('\t')
                                        if (emoji in known) {
                                            emoji to line.substringAfter('\t').lowercase(Locale.ROOT)
                                        } else {
                                            null
                                        }
                                    }
                                EmojiSearchIndexLoader.nameIndex = index
                            }
                            index
                        }
                    // A name matches only if it contains every token, in any order. Names starting
                    // with the full query sort first (false sorts before true), then shorter
                    // names. Only 60 results are kept. For "cat", "cat" comes before "cat face",
                    // which comes before "pouting cat".
                    names
                        .asSequence()
                        .filter { entry -> tokens.all { entry.second.contains(it) } }
                        .sortedWith(
                            compareBy<Pair<String, String>>(
                                { !it.second.startsWith(needle) },
                                { it.second.length },
                            ),
                        )
                        .map { it.first }
                        .take(60)
                        .toList()
                }
            }
        // Clears the previous results before adding the new ones.
        emojiRow.removeAllViews()
        if (matches.isEmpty()) {
            emojiRow.addView(
                TextView(context).apply {
                    text = if (query.isBlank()) "Type to find an emoji" else "No emoji found"
                    textSize = 14f
                    setTextColor(style.colors.subText)
                    setPadding(Math.round(dpToPx(context, 14f)), 0, 0, 0)
                },
            )
        }
        matches.forEach { emoji ->
            emojiRow.addView(
                TextView(context).apply {
                    text = emoji
                    textSize = 26f
                    gravity = Gravity.CENTER
                    // Each listener captures its own emoji, so a tap reports the emoji that was
                    // shown.
                    setOnClickListener { onPick(emoji) }
                },
                LayoutParams(Math.round(dpToPx(context, 46f)), LayoutParams.MATCH_PARENT),
            )
        }
        // Returns to the start so the best-ranked matches are visible.
        scrollView.scrollTo(0, 0)
    }
}
