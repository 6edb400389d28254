/*
 * Suggests corrections and completions for a typed word, ranking candidates by frequency plus an
 * edit bonus. The companion's invoke loads a frequency list from assets once, boosts common words
 * and sorts the vocabulary, which prefixMatches needs for its binary search. correct checks the
 * slang and contraction tables first, then scores edits from generateEdits against the
 * frequencies. It merges them with prefix completions into three slots and decides whether one
 * correction is confident enough to apply.
 */
package app.emoji.search

import android.content.Context
import kotlin.math.abs
import kotlin.math.min

/**
 * Spell correction engine with frequency-based ranking:
 *   - Keyboard proximity for substitution cost
 *   - Frequency-weighted scoring for ranking
 */
class SpellCorrector(
    val frequencies: HashMap<String, Int>,
    val words: Array<String>
) {
    /**
     * Scores of all candidates from the latest edit pass; read back to measure the lead of the top
     * correction over the runner-up.
     */
    private var scores: Map<String, Int> = emptyMap()
    /**
     * Bonus plus short-word penalty of each single-edit candidate, without frequency; a word found
     * only by two edits reads as 0 here.
     */
    private var baseScores: HashMap<String, Int> = HashMap()

    /**
     * Needs words sorted: binarySearch returns the match or -(insertion point) - 1, and all words
     * with the prefix follow contiguously. Only the first 400 alphabetically are ranked by
     * frequency, with missing frequencies counting as 0.
     */
    fun prefixMatches(prefix: String, maxResults: Int): List<String> {
        var idx = java.util.Arrays.binarySearch(words, prefix)
        if (idx < 0) idx = -idx - 1
        val results = mutableListOf<String>()
        while (idx < words.size && words[idx].startsWith(prefix) && results.size < 400) {
            results.add(words[idx])
            idx++
        }
        return results.sortedWith(compareByDescending { frequencies[it] ?: 0 }).take(maxResults)
    }

    /**
     * Returns the suggestion bar for a word: [0] = quoted typed word (or another completion when the
     * word is known), [1] = autocorrect, [2] = next suggestion; plus the correction to apply, if any.
     */
    fun correct(rawWord: String): SuggestionResult {
        if (rawWord.isEmpty()) return SuggestionResult(emptyList(), null)

        val lower = rawWord.lowercase()
        // A dictionary hit skips edit correction and becomes its own autocorrect slot.
        val isCorrect = frequencies.containsKey(lower)

        // Check slang map first
        val slangExpansion = slangMap[lower]
        // Slang wins even over dictionary words, and its expansion is only offered, never returned
        // as the correction to apply.
        if (slangExpansion != null) {
            val cased = matchCase(rawWord, slangExpansion)
            return SuggestionResult(listOf("\"${rawWord}\"", cased, ""), null)
        }

        // Check contractions
        val contractionExpansion = contractions[lower]
        // Contractions are returned as the applied correction; its, ill, id and lets were filtered
        // from the table, so they take the normal path.
        if (contractionExpansion != null) {
            val cased = matchCase(rawWord, contractionExpansion)
            val typed = "\"${rawWord}\""
            // Also offer another completion of the typed prefix
            val otherCompletion = prefixMatches(lower, 2)
                .firstOrNull { it != contractionExpansion }
                ?.let { matchCase(rawWord, it) }
                ?: ""
            // The other completion is the more frequent of the top two prefix matches that differs
            // from the expansion, or empty.
            return SuggestionResult(listOf(typed, cased, otherCompletion), cased)
        }

        // Prefix matches for what's being typed
        val prefixMatches = prefixMatches(lower, 4)
            .filter { it != lower }
            .toMutableList()

        var topCorrections: List<String> = emptyList()

        if (!isCorrect && lower.length <= 20) {
            // --- Edit-distance correction ---
            val corrections = HashMap<String, Int>()
            baseScores = HashMap()

            // Single-edit corrections
            val edits1 = generateEdits(lower)
            // One word can appear several times in edits1; only its best score and bonus are kept.
            // For teh, the transposition to the earns 14, so frequency 200 scores 214.
            for ((word, cost) in edits1) {
                val freq = frequencies[word] ?: continue
                // Candidates under 3 letters lose 25 when 3 or more were typed.
                val penalty = if (word.length < 3 && lower.length >= 3) -25 else 0
                val score = freq + cost + penalty
                if (score > (corrections[word] ?: Int.MIN_VALUE)) {
                    corrections[word] = score
                    baseScores[word] = cost + penalty
                }
            }

            // Two-edit corrections (if no single-edit found and word is long enough)
            if (corrections.isEmpty() && lower.length >= 4) {
                // Runs generateEdits again on every single edit, using the weaker of the two
                // bonuses minus 25.
                for ((mid, cost1) in edits1) {
                    for ((word, cost2) in generateEdits(mid)) {
                        val freq = frequencies[word] ?: continue
                        val score = minOf(cost1, cost2) + freq - 25
                        if (score > (corrections[word] ?: Int.MIN_VALUE)) {
                            corrections[word] = score
                        }
                    }
                }
            }

            scores = corrections

            // Up to three corrections by descending score; the first is the autocorrect candidate.
            topCorrections = corrections.entries
                .sortedWith(compareByDescending { it.value })
                .map { it.key }
                .take(3)
        }

        // Build suggestion bar: [typed, autocorrect, next]
        val autocorrectWord: String? = if (isCorrect) lower else topCorrections.firstOrNull()
        val topCompletion = prefixMatches.firstOrNull()

        // Prefer the top completion of the typed prefix if it is at least 20 more frequent than the correction
        val finalAutocorrect = if (!isCorrect && autocorrectWord != null && topCompletion != null) {
            // A completion at frequency 150 beats a correction at 120, since 150 ≥ 120 + 20; at
            // 130 the correction stays.
            val completionFreq = frequencies[topCompletion] ?: 0
            val correctionFreq = frequencies[autocorrectWord] ?: 0
            if (completionFreq >= correctionFreq + 20) topCompletion else autocorrectWord
        } else autocorrectWord ?: topCompletion

        // Corrections come first, then completions, without duplicates or the chosen autocorrect.
        val suggestions = if (isCorrect) {
            prefixMatches
        } else {
            (topCorrections + prefixMatches)
                .distinct()
                .filter { it != finalAutocorrect }
        }

        // A dictionary word shows its second-ranked completion here instead of the quoted typed
        // word.
        val typedSlot = if (isCorrect) {
            suggestions.elementAtOrNull(1)?.let { matchCase(rawWord, it) }
        } else {
            "\"${rawWord}\""
        }

        val nextSlot = suggestions.firstOrNull()?.let { matchCase(rawWord, it) }

        // Missing entries become empty strings, so the list always has three slots.
        val result = listOf(
            typedSlot ?: "",
            finalAutocorrect?.let { matchCase(rawWord, it) } ?: "",
            nextSlot ?: ""
        )

        val autocorrectScore = scores[finalAutocorrect] ?: 0
        // With no runner-up the gap is the correction's full score.
        val runnerUpScore = topCorrections.elementAtOrNull(1)?.let { scores[it] } ?: 0

        // Danger check: only trigger for 2+ char words where correction is single-edit
        // and the correction is common. Threshold 90 + score gap of 6 over the runner-up.
        val decision = if (!isCorrect && rawWord.length >= 2 &&
            finalAutocorrect != null &&
            topCorrections.firstOrNull() == finalAutocorrect
        ) {
            // Applied only if the autocorrect came from the edit ranking, not a completion, is one
            // Damerau edit away, has frequency ≥ 90, leads by 6 and has base ≥ 8. Base ≥ 8 means a
            // neighbouring-key substitution (8), doubled-letter deletion (12), transposition (14)
            // or doubled-letter insertion (45).
            val distance = editDistance(lower, finalAutocorrect)
            val correctionFreq = frequencies[finalAutocorrect] ?: 0
            val gap = autocorrectScore - runnerUpScore
            // If thw is typed, the neighbouring-key substitution gives the with base 8; at
            // frequency 200 it scores 208, and against a runner-up of 150 the gap is 58, so it
            // applies.
            if (distance == 1 &&
                correctionFreq >= 90 &&
                gap >= 6 &&
                (baseScores[finalAutocorrect] ?: 0) >= 8
            ) {
                matchCase(rawWord, finalAutocorrect)
            } else null
        } else null

        return SuggestionResult(result, decision)
    }

    companion object {
        /**
         * Insert, delete, substitute and swapping two adjacent letters each cost 1, so teh and the
         * are 1 apart; dp[i][j] compares the first i chars of a with the first j of b.
         */
        private fun editDistance(a: String, b: String): Int {
            val dp = Array(a.length + 1) { IntArray(b.length + 1) }
            for (i in 0..a.length) dp[i][0] = i
            for (j in 0..b.length) dp[0][j] = j
            for (i in 1..a.length) {
                for (j in 1..b.length) {
                    val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                    dp[i][j] = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + cost)
                    if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                        dp[i][j] = minOf(dp[i][j], dp[i - 2][j - 2] + 1)
                    }
                }
            }
            return dp[a.length][b.length]
        }

        /**
         * Volatile so the unlocked read in invoke sees a fully built corrector.
         */
        @Volatile
        var instance: SpellCorrector? = null

        /** Loads the bundled word list once per process ("word count" lines) and caches the corrector. */
        operator fun invoke(context: Context): SpellCorrector {
            val appCtx = context.applicationContext
            instance?.let { return it }
            synchronized(this) {
                // The second check stops two threads that both missed the fast path from loading
                // the file twice.
                instance?.let { return it }
                val freq = HashMap<String, Int>(120000)
                // A later line for the same word overwrites an earlier one.
                appCtx.assets.open("keyboard/en_words.txt").bufferedReader(Charsets.UTF_8).useLines { seq ->
                    for (line in seq) {
                        // Lines starting with # are skipped, and so are lines with no space or a
                        // leading space. A missing or unparsable count becomes 1.
                        if (line.startsWith("#")) continue
                        val sp = line.indexOf(' ')
                        if (sp <= 0) continue
                        freq[line.substring(0, sp)] = line.substring(sp + 1).trim().toIntOrNull() ?: 1
                    }
                }
                // Boost the core words' frequencies, capped at 255.
                for (w in commonWords) freq[w] = min(255, (freq[w] ?: 120) + 45)
                // A common word absent from the file enters at 120 + 45 = 165; one at 230 is
                // capped at 255. Boosting before taking keys puts all common words in the
                // vocabulary.
                val vocab = freq.keys.toTypedArray()
                // Sorted because prefixMatches binary-searches this array.
                if (vocab.size > 1) vocab.sort()
                return SpellCorrector(freq, vocab).also { instance = it }
            }
        }

        // Key -> (row, horizontal position including the row's stagger)
        val keyboardPositions = buildMap {
            // With the stagger, s sits at (1, 1.5), so w, e and x lie within 1.01 of it, while q
            // at 0 does not.
            val rows = listOf("qwertyuiop" to 0.0f, "asdfghjkl" to 0.5f, "zxcvbnm" to 1.5f)
            rows.forEachIndexed { row, (str, offset) ->
                str.forEachIndexed { col, c ->
                    put(c, row to (col + offset))
                }
            }
        }

        val contractions = mapOf(
            "i" to "I",
            "im" to "I'm",
            "ive" to "I've",
            "ill" to "I'll",
            "id" to "I'd",
            "dont" to "don't",
            "cant" to "can't",
            "wont" to "won't",
            "didnt" to "didn't",
            "doesnt" to "doesn't",
            "isnt" to "isn't",
            "wasnt" to "wasn't",
            "arent" to "aren't",
            "werent" to "weren't",
            "havent" to "haven't",
            "hasnt" to "hasn't",
            "couldnt" to "couldn't",
            "shouldnt" to "shouldn't",
            "wouldnt" to "wouldn't",
            "thats" to "that's",
            "whats" to "what's",
            "theres" to "there's",
            "youre" to "you're",
            "theyre" to "they're",
            "lets" to "let's",
            "its" to "it's",
            "alot" to "a lot"
        ).filterKeys { it != "its" && it != "ill" && it != "id" && it != "lets" }

        /**
         * Keys must stay lowercase, since lookups use the lowercased word.
         */
        val slangMap = mapOf(
            "plz" to "please",
            "pls" to "please",
            "thx" to "thanks",
            "thnx" to "thanks",
            "thnks" to "thanks",
            "gud" to "good",
            "wat" to "what",
            "nite" to "night",
            "tmrw" to "tomorrow",
            "tmr" to "tomorrow",
            "bcz" to "because",
            "coz" to "because",
            "cuz" to "because",
            "srry" to "sorry",
            "sry" to "sorry",
            "msg" to "message",
            "abt" to "about",
            "rn" to "right now",
            "idk" to "I don't know",
            "btw" to "by the way"
        )

        val commonWords = listOf(
            "hello", "hi", "hey", "okay", "ok", "yeah", "yes", "yep", "nope",
            "thanks", "thank", "sorry", "please", "bye", "lol", "haha",
            "good", "morning", "night", "love", "miss", "sure", "cool",
            "awesome", "great", "tomorrow", "tonight", "today", "later", "soon",
            "home", "coming", "reached", "leaving", "call", "text", "message",
            "meeting", "lunch", "dinner", "breakfast", "free", "busy",
            "sounds", "maybe", "actually", "gonna", "wanna",
            "done", "fine", "nice", "wow", "omg", "u", "ur",
            "birthday", "congrats", "congratulations"
        )

        /**
         * Pairs each string one edit away with a bonus that correct adds to its frequency;
         * duplicates occur, as inserting l before or after the l of helo both give hello.
         */
        fun generateEdits(w: String): ArrayList<Pair<String, Int>> {
            val result = ArrayList<Pair<String, Int>>(w.length * 60)
            val alphabet = "abcdefghijklmnopqrstuvwxyz'"

            for (i in 0..w.length) {
                val prefix = w.substring(0, i)
                val suffix = w.substring(i)

                // Deletion: remove next char
                if (suffix.isNotEmpty()) {
                    // Deleting one l from helllo earns 12; other deletions earn 0.
                    val isRepeat = (i > 0 && w[i - 1] == suffix[0]) || (suffix.length > 1 && suffix[1] == suffix[0])
                    result.add(prefix + suffix.substring(1) to if (isRepeat) 12 else 0)
                }

                // Transposition: swap adjacent chars
                if (suffix.length > 1 && suffix[0] != suffix[1]) {
                    // Equal adjacent letters are skipped since swapping them changes nothing.
                    result.add(prefix + suffix[1] + suffix[0] + suffix.substring(2) to 14)
                }

                for (c in alphabet) {
                    // Substitution: cheaper for neighbouring keys
                    if (suffix.isNotEmpty() && c != suffix[0]) {
                        // The apostrophe has no key position, so substitutions involving it always
                        // get -14.
                        val nearby = run {
                            val a = keyboardPositions[suffix[0]]
                            val b = keyboardPositions[c]
                            a != null && b != null &&
                                abs(a.first - b.first) <= 1 &&
                                abs(a.second - b.second) <= 1.01f
                        }
                        val cost = if (nearby) 8 else -14
                        result.add(prefix + c + suffix.substring(1) to cost)
                    }
                    // Insertion: add char at position i
                    val isRepeat = (i > 0 && w[i - 1] == c) || (suffix.isNotEmpty() && suffix[0] == c)
                    // Inserting a letter that doubles its neighbour earns 45, the largest bonus.
                    result.add(prefix + c + suffix to if (isRepeat) 45 else 0)
                }
            }
            return result
        }
    }
}
