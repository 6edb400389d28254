package app.emoji.search

/** Built-in key layouts (letters / numbers / symbols) plus the shared bottom-row builder. */
object KeyboardLayouts {

    /**
     * Each Char becomes one CHAR key labelled with that character. Empty text gives an empty list,
     * and a character outside the BMP would split into two keys.
     */
    fun toCharKeys(text: String): ArrayList<EmojiKey> =
        text.mapTo(ArrayList(text.length)) { EmojiKey(KeyType.CHAR, it.toString()) }

    /**
     * Assemble the key rows for a [mode]. [showGlobe] adds a globe key to the bottom row.
     */
    fun layoutFor(mode: LayoutMode, showGlobe: Boolean): List<List<EmojiKey>> {
        val rows = when (mode) {
            LayoutMode.LETTERS -> buildList<List<EmojiKey>> {
                add(toCharKeys("1234567890"))
                add(toCharKeys("qwertyuiop"))
                add(toCharKeys("asdfghjkl"))
                add(
                    listOf(EmojiKey(KeyType.SHIFT, units = 1.5f)) +
                        toCharKeys("zxcvbnm") +
                        EmojiKey(KeyType.BACKSPACE, units = 1.5f)
                )
                add(buildBottomRow(EmojiKey(KeyType.SYMBOLS, "?123", 1.5f), showGlobe, spacePunct = false))
            }

            LayoutMode.SYMBOLS -> listOf(
                toCharKeys("1234567890"),
                toCharKeys("@#₹_&-+()/"),
                listOf(EmojiKey(KeyType.SYMBOLS_MORE, "=\\<", 1.5f)) +
                    toCharKeys("*\"':;!?") +
                    EmojiKey(KeyType.BACKSPACE, units = 1.5f),
                buildBottomRow(EmojiKey(KeyType.LETTERS, "ABC", 1.5f), showGlobe, spacePunct = true),
            )

            LayoutMode.SYMBOLS_MORE -> listOf(
                toCharKeys("~`|•√π÷×¶∆"),
                toCharKeys("£€${'$'}¥^°={}\\"),
                listOf(EmojiKey(KeyType.SYMBOLS, "?123", 1.5f)) +
                    toCharKeys("%©®™✓[]") +
                    EmojiKey(KeyType.BACKSPACE, units = 1.5f),
                buildBottomRow(EmojiKey(KeyType.LETTERS, "ABC", 1.5f), showGlobe, spacePunct = true),
            )
        }
        return rows
    }

    /**
     * The bottom row: [switchKey], an optional globe key, a comma (symbol pages) or the emoji key,
     * the spacebar, a period and enter. The spacebar gets whatever the other keys leave of 10 units.
     */
    fun buildBottomRow(switchKey: EmojiKey, showGlobe: Boolean, spacePunct: Boolean): ArrayList<EmojiKey> {
        val tail = buildList {
            add(switchKey)
            if (showGlobe) add(EmojiKey(KeyType.GLOBE, units = 1f))
            add(if (spacePunct) EmojiKey(KeyType.CHAR, ",", 1f) else EmojiKey(KeyType.EMOJI, units = 1f))
            // The spacebar starts at 0 units so it adds nothing to the total below.
            add(EmojiKey(KeyType.SPACE, " ", 0f))
            add(EmojiKey(KeyType.CHAR, ".", 1f))
            add(EmojiKey(KeyType.ENTER, units = 1.5f))
        }
        // Example: ?123 1.5 + globe 1 + emoji 1 + period 1 + enter 1.5 = 6, so the spacebar gets
        // 4. Without the globe the total is 5 and the spacebar gets 5.
        val total = tail.sumOf { it.units.toDouble() }.toFloat()
        return tail.mapTo(ArrayList(tail.size)) {
            // Only the SPACE key is replaced. If the other keys ever exceed 10 units, this width
            // goes negative.
            if (it.code == KeyType.SPACE) it.copy(units = 10f - total) else it
        }
    }
}
