/*
 * Folds a batch of corrections into the learned state kept as JSON in the preferences: unknown
 * terms are either learned or counted as pending, and each heard-to-term pair becomes a counted
 * replacement rule. The state is written back, and changed is set, only when the rebuilt state
 * differs from the parsed one.
 */
package app.fluent.store

import app.correction.Learning
import com.pelvora.fluent.core.LearnedState
import com.pelvora.fluent.core.LearnedWord
import com.pelvora.fluent.core.ReplacementRule
import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

class LearnedStateUpdater(private val items: List<Learning>, private val now: Long, private val changed: Ref.BooleanRef) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? { val prefs = p as MutablePreferences
        // Nothing happens when learning is off or unset, or when the batch is empty.
        if (prefs[AppStore.LEARNING_ENABLED] != true || items.isEmpty()) return Unit
        val current = LearnedState.parse(prefs[AppStore.LEARNED_STATE])
        val spoken = (prefs[AppStore.SPOKEN_TERMS]?.toList() ?: emptyList()).map { LearnedState.normalize(it) }.toSet()
        var words = current.words; var rules = current.rules; var pending = current.pending
        items.forEach { item ->
            val key = LearnedState.normalize(item.term)
            // An unknown term that stays pending returns early and adds no rule, while a term
            // learned here falls through to the rule step.
            if (words.none { LearnedState.normalize(it.term) == key } && key !in spoken) {
            // a new term is learned on its second sighting unless it is strong
            val hits = (pending[key] ?: 0) + 1
            if (item.strong || hits >= 2) {
            // Words are kept newest first, so take(500) drops the oldest.
            words = (listOf(LearnedWord(item.term, now)) + words).take(500)
            pending = pending - key } else { pending = pending + (key to hits)
            // only the latest 200 pending terms are kept
            if (pending.size > 200) pending = pending.entries.toList().takeLast(200).associate { it.key to it.value }
            return@forEach } }
            val heard = LearnedState.normalize(item.heard)
            if (heard != key) {
            val exact = rules.firstOrNull { LearnedState.normalize(it.heard) == heard && LearnedState.normalize(it.term) == key }
            // If a rule matches on both normalized heard and term, its count goes up by one;
            // otherwise a new rule with count 1 is prepended and the list is capped at 1000.
            rules = if (exact != null) rules.map { if (it === exact) it.copy(count = it.count + 1) else it } else (listOf(ReplacementRule(item.heard, item.term, 1)) + rules).take(1000) }
        }
        if (LearnedState(words, rules, pending) != current) {
            prefs[AppStore.LEARNED_STATE] = LearnedState.json.encodeToString(LearnedState.serializer(), LearnedState(words, rules, pending))
            changed.element = true
        }
        return Unit }
}
