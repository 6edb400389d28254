/*
 * Builds the emoji keyboard panel as a vertical stack of three parts: a top bar, a frame holding
 * the emoji grid with a kaomoji panel over it, and a bottom bar of pills and delete. The top bar
 * holds a back glyph and a horizontally scrolling row with a search pill and one icon tab per
 * section. Sections are the stored recents followed by the loaded categories, and tab i always
 * maps to section i. Tab clicks go through scrollToSection, which clears any grid popup, leaves
 * kaomoji mode, calls selectTab and then scrolls the grid. Commits, deletes, closing and search
 * all leave through the constructor callbacks, and the grid views receive this panel as their
 * host.
 */
package app.emoji.search

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvora.fluent.keyboard.FluentKeyboardService
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * rowHeight sizes the top bar, the back glyph and every tab, and the lambdas are the panel's only
 * outputs.
 */
class EmojiPanel(
    service: FluentKeyboardService,
    val style: KeyboardStyle,
    val rowHeight: Int,
    val onClose: () -> Unit,
    val onCommit: (String) -> Unit,
    val onDelete: () -> Unit,
    val onSearch: () -> Unit,
) : LinearLayout(service) {
    val tabScroll: HorizontalScrollView
    val tabRow: LinearLayout
    /**
     * Holds only category tabs and not the search pill, so a position in this list is a section
     * index even though the pill sits first in tabRow.
     */
    val tabButtons = ArrayList<GlyphView>()
    /**
     * Starts at -1 so that the first selectTab call never takes the early return.
     */
    var selectedTab = -1

    // Section being smooth-scrolled to, or -1.
    var pendingTab: Int = -1

    companion object {
        @Volatile
        var sectionCache: List<Pair<String, List<String>>>? = null

        @Volatile
        var recentCache: ArrayList<*>? = null

        // Each emoji that has variants -> all of its variants (skin tones), for the long-press popup.
        @Volatile
        var variants: Map<String, List<String>> = emptyMap()

        // Category name -> header shown in the grid.
        val categoryNames = mapOf(
            "Smileys & Emotion" to "Smileys and emotions", "People & Body" to "People",
            "Animals & Nature" to "Animals and nature", "Food & Drink" to "Food and drink",
            "Travel & Places" to "Travel and places", "Activities" to "Activities and events",
            "Objects" to "Objects", "Symbols" to "Symbols", "Flags" to "Flags",
        )

        /**
         * Order must match sections: the clock is for the Recent section and the rest follow
         * category order. take(sections.size) drops surplus icons, and sections beyond the icon
         * count get no tab.
         */
        val categoryIcons = listOf(
            IconType.CLOCK,
            IconType.SMILEY, IconType.PERSON, IconType.PAW, IconType.CUP, IconType.CITY,
            IconType.TROPHY, IconType.BULB, IconType.SYMBOLS, IconType.FLAG,
        )

        /**
         * Backslashes and the dollar sign are escaped for Kotlin string literals. The list is laid
         * out three per row in the kaomoji panel.
         */
        val kaomojis = listOf(
            ":-)", ":-(", ";-)", ":-P", "=-O", ":-*", ":O", "B-)", ":-\$", ":-!", ":-[", "O:-)",
            ":-\\", ":'(", ":-D", "<3",
            "¯\\_(ツ)_/¯", "(╯°□°)╯︵ ┻━┻", "┬─┬ノ( º _ ºノ)", "ಠ_ಠ", "( ͡° ͜ʖ ͡°)", "ʕ•ᴥ•ʔ",
            "(づ｡◕‿‿◕｡)づ", "(◕‿◕✿)", "٩(◕‿◕｡)۶", "(ಥ﹏ಥ)", "ლ(ಠ益ಠლ)", "(ง'̀-'́)ง",
            "(=^･ω･^=)", "♪┏(・o･)┛♪", "(っ˘ڡ˘ς)", "(•_•)", "( •_•)>⌐■-■", "(⌐■_■)",
            "(^_^)", "(>_<)", "(T_T)", "(o_O)", "(¬‿¬)", "(✿◠‿◠)",
            "ヽ(´▽`)/", "(ﾉ◕ヮ◕)ﾉ*:･ﾟ✧", "(┛ಠ_ಠ)┛彡┻━┻", "(╥_╥)", "(*^‿^*)", "(｡♥‿♥｡)",
            "(°ロ°)☝", "¯\\(°_o)/¯",
        )
    }

    internal val gridView: EmojiPickerView
    internal val gridScroll: SectionScrollView
    val emoticonPanel: KeyboardScrollView
    internal val sections: List<Section>
    lateinit var emojiPill: TextView
    lateinit var emoticonPill: TextView

    init {
        gridView = EmojiPickerView(service, this)
        gridScroll = SectionScrollView(service, this)

        // Kaomoji panel, three per row; hidden until the emoticon pill is picked.
        emoticonPanel = KeyboardScrollView(service).apply {
            addView(
                LinearLayout(service).apply {
                    orientation = VERTICAL
                    val pad = dpToPx(service, 6f).roundToInt()
                    setPadding(pad, dpToPx(service, 4f).roundToInt(), pad, dpToPx(service, 4f).roundToInt())
                    for (row in kaomojis.chunked(3)) {
                        addView(
                            LinearLayout(service).apply {
                                orientation = HORIZONTAL
                                row.forEach { kaomoji ->
                                    addView(
                                        TextView(service).apply {
                                            text = kaomoji; textSize = 16f
                                            gravity = Gravity.CENTER; maxLines = 1
                                            setTextColor(style.colors.text)
                                            background = GradientDrawable().apply {
                                                setColor(style.colors.key); cornerRadius = dpToPx(service, 10f)
                                            }
                                            // Commits the kaomoji text exactly as listed.
                                            setOnClickListener { onCommit(kaomoji) }
                                        },
                                        LayoutParams(0, dpToPx(service, 46f).roundToInt(), 1f).apply {
                                            val m = dpToPx(service, 3f).roundToInt()
                                            setMargins(m, m, m, m)
                                        },
                                    )
                                }
                                // Pads a short last row with blank weighted views so its cells
                                // stay the same width as full rows. For example, 47 entries would
                                // leave a last row of 2 and add one spacer.
                                repeat(3 - row.size) { addView(View(service), LayoutParams(0, 1, 1f)) }
                            },
                        )
                    }
                },
            )
        }

        tabRow = LinearLayout(service).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        tabScroll = HorizontalScrollView(service).apply {
            isHorizontalScrollBarEnabled = false
            addView(tabRow)
        }

        orientation = VERTICAL
        setBackgroundColor(style.colors.background)

        // The Recent section is always section 0, even when empty, so that tab and section indexes
        // stay aligned.
        val recents = EmojiSearchIndexLoader.loadRecent(context)
        // A category without a friendly header in categoryNames keeps its raw name as the title.
        sections = listOf(Section("Recent emoji", recents)) +
            EmojiSearchIndexLoader.loadEmojis(service).map { category ->
                Section(categoryNames[category.first] ?: category.first, category.second)
            }

        val topBar = LinearLayout(service).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                GlyphView(style, service, IconType.BACK, "Back to the keyboard").apply {
                    circle = style.colors.key
                    setOnClickListener { onClose() }
                },
                LayoutParams(dpToPx(service, 44f).roundToInt(), rowHeight).apply { leftMargin = dpToPx(service, 4f).roundToInt() },
            )

            // Search area: a search glyph followed by the word "Search", on a rounded pill.
            tabRow.addView(
                LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dpToPx(context, 10f).roundToInt(), 0, dpToPx(context, 16f).roundToInt(), 0)
                    background = GradientDrawable().apply {
                        setColor(style.colors.key); cornerRadius = dpToPx(context, 17f)
                    }
                    addView(
                        GlyphView(style, context, IconType.SEARCH, null).apply { small = true },
                        LayoutParams(dpToPx(context, 22f).roundToInt(), dpToPx(context, 22f).roundToInt()),
                    )
                    addView(
                        TextView(context).apply {
                            text = "Search"
                            textSize = 15f
                            setTextColor(style.colors.subText)
                            setPadding(dpToPx(context, 6f).roundToInt(), 0, 0, 0)
                        },
                    )
                    contentDescription = "Search emoji"
                    setOnClickListener { onSearch() }
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(service, 34f).roundToInt()).apply {
                    leftMargin = dpToPx(service, 4f).roundToInt()
                    rightMargin = dpToPx(service, 6f).roundToInt()
                },
            )

            // Each tab captures its own index, so a click smooth-scrolls the grid to the matching
            // section.
            categoryIcons.take(sections.size).forEachIndexed { index, icon ->
                val tab = GlyphView(style, service, icon, sections[index].title).apply {
                    setOnClickListener { scrollToSection(index, smooth = true) }
                }
                tabButtons += tab
                tabRow.addView(tab, LayoutParams(dpToPx(service, 38f).roundToInt(), rowHeight))
            }
            // Zero width with weight 1 lets the tab strip fill whatever the back glyph leaves.
            addView(tabScroll, LayoutParams(0, rowHeight, 1f))
        }

        addView(topBar, LayoutParams(LayoutParams.MATCH_PARENT, rowHeight))

        // The grid and the kaomoji panel overlap in this frame; showEmoticons keeps exactly one of
        // them visible.
        val stack = FrameLayout(service)
        gridScroll.apply {
            isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = true
            overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
            addView(gridView)
        }
        stack.addView(gridScroll, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        emoticonPanel.visibility = GONE
        stack.addView(emoticonPanel, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Zero height with weight 1 gives the frame all the height left between the two bars.
        addView(stack, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // Bottom bar: switches between emoji and emoticon panels.
        addView(
            LinearLayout(service).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val pad = dpToPx(service, 6f).roundToInt()
                val topPad = dpToPx(service, 4f).roundToInt()
                setPadding(pad, topPad, pad, dpToPx(service, 6f).roundToInt())
                // Closes the panel, the same as the back glyph.
                addView(pill("ABC", selected = false) { onClose() }, LayoutParams(dpToPx(service, 64f).roundToInt(), dpToPx(service, 40f).roundToInt()))
                emojiPill = pill("\u263A", selected = true) { showEmoticons(false) }.apply {
                    contentDescription = "Emoji"
                }
                addView(emojiPill, LayoutParams(dpToPx(service, 64f).roundToInt(), dpToPx(service, 40f).roundToInt()).apply { leftMargin = dpToPx(service, 6f).roundToInt() })
                emoticonPill = pill(":-)", selected = false) { showEmoticons(true) }.apply {
                    contentDescription = "Emoticons"
                }
                addView(emoticonPill, LayoutParams(dpToPx(service, 64f).roundToInt(), dpToPx(service, 40f).roundToInt()).apply { leftMargin = dpToPx(service, 6f).roundToInt() })
                // The weighted spacer pushes the delete glyph to the right edge.
                addView(View(service), LayoutParams(0, 1, 1f))
                addView(
                    GlyphView(style, service, IconType.BACKSPACE, "Delete").apply {
                        setOnClickListener { onDelete() }
                    },
                    LayoutParams(dpToPx(service, 64f).roundToInt(), dpToPx(service, 40f).roundToInt()),
                )
            },
        )

        // Posted, so it runs later on the UI thread instead of during construction. The panel
        // opens on the first category (section 1) when there are no recents, and otherwise on
        // Recent.
        post { scrollToSection(if (recents.isEmpty()) 1 else 0, smooth = false) }
    }

    /** Highlights the category tab that corresponds to section [index]. */
    fun selectTab(index: Int) {
        // Repeating the current index does nothing, so repeated calls skip the redraw and the
        // scroll.
        if (index == selectedTab) return
        selectedTab = index
        tabButtons.forEachIndexed { i, button ->
            button.circle = if (i == index) style.colors.accentKey else 0
            button.invalidate()
        }
        // An index with no tab, such as -1, still clears all highlights but skips revealing.
        val active = tabButtons.getOrNull(index) ?: return
        // Reveal the active tab, keeping a little of the neighbour in view.
        val left = if (index == 0) 0 else active.left - dpToPx(context, 40f).roundToInt()
        val right = dpToPx(context, 40f).roundToInt() + active.right
        val maxScroll = right - tabScroll.width
        // Scrolling left takes priority, clamped at 0. Otherwise the strip scrolls right only far
        // enough to show the tab plus its margin.
        if (tabScroll.scrollX > left) {
            tabScroll.smoothScrollTo(max(0, left), 0)
            return
        }
        if (tabScroll.scrollX < maxScroll) tabScroll.smoothScrollTo(maxScroll, 0)
    }

    /** Scrolls the grid so section [index]'s header is visible, selecting its tab. */
    fun scrollToSection(index: Int, smooth: Boolean) {
        // Drop any pending long-press and close an open variant popup.
        gridView.removeCallbacks(gridView.longPressTask)
        // Closes any open variant popup so it is not left over the grid after the jump.
        if (gridView.popupItems != null) {
            gridView.popupItems = null
            gridView.pendingLongPress = false
            gridView.invalidate()
        }
        // A tab tap while the kaomojis are showing switches back to the grid first.
        if (emoticonPanel.visibility == VISIBLE) showEmoticons(false)
        // An out-of-range index returns before any tab is selected or scroll is made.
        val target = sections.getOrNull(index)?.top ?: return
        selectTab(index)
        // pendingTab keeps the target only while a smooth scroll is in flight. An instant jump has
        // no animation, so it resets pendingTab to -1.
        if (smooth) { pendingTab = index; gridScroll.smoothScrollTo(0, target) }
        else { pendingTab = -1; gridScroll.scrollTo(0, target) }
    }

    /** Builds a bottom-bar pill button. */
    fun pill(label: String, selected: Boolean, onClick: () -> Unit): TextView =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 15f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // Styling is shared with showEmoticons, so a pill's selected look can be toggled after
            // it is built.
            stylePill(this, selected)
            setOnClickListener { onClick() }
        }

    fun stylePill(view: TextView, selected: Boolean) {
        view.setTextColor(if (selected) style.colors.onAccentKey else style.colors.text)
        // A selected pill gets an accent fill with a 20dp radius; an unselected pill has no
        // background at all.
        view.background = if (selected) GradientDrawable().apply {
            setColor(style.colors.accentKey); cornerRadius = dpToPx(context, 20f)
        } else null
    }

    /** Swaps between the emoji grid and the kaomoji panel. */
    fun showEmoticons(show: Boolean) {
        // Cancelling the queued long-press keeps it from firing on a grid that is about to be
        // hidden.
        gridView.removeCallbacks(gridView.longPressTask)
        if (gridView.popupItems != null) {
            gridView.popupItems = null
            gridView.pendingLongPress = false
            gridView.invalidate()
        }
        // The grid and the kaomoji panel are always set opposite to each other.
        emoticonPanel.visibility = if (show) VISIBLE else GONE
        gridScroll.visibility = if (show) GONE else VISIBLE
        tabScroll.alpha = if (show) 0.4f else 1f  // keep the category tabs faded but visible
        // Exactly one of the two pills is highlighted after every call.
        stylePill(emojiPill, !show)
        stylePill(emoticonPill, show)
    }
}
