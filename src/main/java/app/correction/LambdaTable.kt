/*
 * Bundles many unrelated one-argument functions into one class: an instance's kind picks the body
 * that invoke runs, and each body casts p1 to the type it expects. Passing the wrong type
 * therefore throws ClassCastException. The bodies cover text parsing, PrefsEditor edits, JSON
 * builder flags and two-way converters between Compose values and animation vectors. No state is
 * shared, so each result depends only on kind and the argument.
 */
package app.correction

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import app.emoji.search.ClipItem
import app.fluent.store.StoreKeys
import app.insert.InsertFailure
import app.prefs.PrefsEditor
import com.pelvora.fluent.accessibility.VoiceAccessibilityService
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * Single-argument lambdas merged into one class; [kind] selects the body.
 */
class LambdaTable(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                // Without a colon, substringAfter keeps the whole string. For "cmd:  a  b" this
                // gives ["a", "b"] after splitting on runs of whitespace.
                val s = (p1 as String).substringAfter(':').trim()
                h8.k_2(4, s.split(Regex("\\s+")))
            }

            1 -> {
                val m = p1 as MatchResult
                // The regex needs at least two capture groups, and groups 1 and 2 are joined. For
                // example, (\w+)-(\w+) on "re-do" gives "redo".
                val (a, b) = m.destructured
                "$a$b"
            }

            2 -> {
                // Only checks the argument type, then returns Unit.
                p1 as List<*>
                Unit
            }

            3 -> {
                p1 as v2.l_2
                Unit
            }

            4 -> {
                (p1 as JsonBuilder).b = true
                Unit
            }

            5 -> {
                (p1 as PrefsEditor).remove(StoreKeys.storedValue)
                Unit
            }

            6 -> {
                val p = p1 as PrefsEditor
                p.remove(StoreKeys.firstResetValue)
                p.remove(StoreKeys.secondResetValue)
                p.remove(StoreKeys.thirdResetValue)
                p.put(StoreKeys.resetDone, true)
                // Records the reset time as epoch milliseconds, alongside the flag that marks the
                // reset as done.
                p.put(StoreKeys.resetAtMillis, System.currentTimeMillis())
                Unit
            }

            7 -> {
                (p1 as PrefsEditor).put(StoreKeys.enabled, false)
                Unit
            }

            8 -> {
                (p1 as PrefsEditor).put(StoreKeys.counter, 0L)
                Unit
            }

            // Acts as a predicate that is true for unpinned items.
            9 -> !(p1 as ClipItem).pinned

            10 -> ((p1 as v7.i_2).g as String).length

            11 -> (p1 as v7.i_2).f as String

            12 -> {
                val offset = p1 as Offset
                // The Offset and AnimationVector2D converters form a pair with kind 13. An
                // unspecified Offset maps to o0.v0_2.a instead of NaN components.
                if (offset.isSpecified) AnimationVector2D(offset.x, offset.y) else o0.v0_2.a
            }

            13 -> {
                val vector = p1 as AnimationVector2D
                Offset(vector.v1, vector.v2)
            }

            14 -> o0.f1_2(p1 as Long)

            15 -> {
                val text = p1 as String
                // Falls back to InsertFailure when no service instance exists, and also when
                // insertAtCursor returns null.
                VoiceAccessibilityService.instance?.insertAtCursor(text)
                    ?: InsertFailure("accessibility access is off")
            }

            16 -> {
                p1 as String
                Unit
            }

            17 -> {
                (p1 as JsonBuilder).b = true
                Unit
            }

            18 -> {
                (p1 as JsonObjectBuilder).put("type", "verbatim")
                Unit
            }

            19 -> {
                val builder = p1 as JsonBuilder
                builder.b = true
                builder.a = true
                Unit
            }

            20 -> {
                // Expected layout: start<TAB>end<TAB>text
                val parts = (p1 as String).split('\t', limit = 3)
                if (parts.size >= 3) {
                    val start = parts[0].toIntOrNull()
                    if (start != null) {
                        val end = parts[1].toIntOrNull()
                        if (end != null) {
                            return ParsedLine(parts[2], start, end)
                        }
                    }
                }
                null
            }

            // Negative bytes print as their unsigned value, so 10 gives "0a" and -1 gives "ff".
            21 -> "%02x".format(p1 as Byte)

            22 -> {
                p1 as q.h_2
                Unit
            }

            23 -> {
                (p1 as Function0<*>).invoke()
                Unit
            }

            24 -> AnimationVector1D(p1 as Float)

            25 -> AnimationVector1D((p1 as Int).toFloat())

            // toInt truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
            26 -> (p1 as AnimationVector1D).value.toInt()

            27 -> AnimationVector1D((p1 as Dp).value)

            28 -> Dp((p1 as AnimationVector1D).value)

            else -> {
                val offset = p1 as DpOffset
                // Every kind not listed above, including negative ones, reaches this DpOffset
                // converter.
                AnimationVector2D(offset.x.value, offset.y.value)
            }
        }
    }

}
