/*
 * Packs many unrelated one-argument functions into one class, chosen by the integer id; each case
 * casts its input to the type it expects. Cases 4 to 9 turn a text layout request's packed
 * selection into a TextRange. That range reaches back to an earlier boundary or forward to a later
 * one, and the case returns null when there is no such boundary. The other cases build scroll
 * positions, add styled copies of link spans, list text-processing activities, notify the global
 * observers, declare the JSON element kinds, format map entries and build transcript previews.
 * Several cases only check the input's type and return Unit, true or the input.
 */
package app.ui.lifecycle

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import app.animation.AnimatedScope
import app.animation.TransitionSpec
import app.animation.Transitions
import app.animation.SpringSpecs
import app.core.util.CoreUtil
import app.core.util.ScrollPosition
import app.correction.Item
import app.functions.DescriptorFactory
import app.gestures.Orientation
import app.layout.SelectionChange
import app.layout.TextRange
import app.registry.MapWrapper
import app.semantics.Colors
import app.semantics.DrawScope
import app.serialization.descriptors.SerialDescriptorBuilder
import app.serialization.internal.JsonStringWriter
import app.serialization.json.DeferredDescriptor
import app.serialization.json.JsonBuilder
import app.specs.AnnotatedSpan
import app.specs.LinkMarker
import app.specs.SpanStyle
import app.specs.TextStyleState
import app.state.AppState
import app.state.StateEvent
import app.text.cutAt
import app.text.layout.TextLayoutRequest
import app.util.Helpers
import com.pelvora.fluent.data.TranscriptEntry
import kotlinx.serialization.json.JsonElement
import java.util.regex.Pattern

/** Function whose behaviour is picked by [id]. */
class SwitchFunction(val id: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        // In cases that only cast, a wrong input type throws ClassCastException. Otherwise the
        // result is a constant or the input itself.
        when (id) {
            0 -> {
                o as Resources
                return true
            }
            1 -> {
                o as TextStyleState
                return Unit
            }
            2 -> {
                o as Long
                return o
            }
            3 -> {
                o as SelectionChange
                return Unit
            }
            4 -> {
                val request = o as TextLayoutRequest
                val s = request.content.text
                // the selection end sits in the low 32 bits of the packed selection
                val end = (request.selection and 0xffffffffL).toInt()
                val offset: Int
                if (end > 0) {
                    val finder = CoreUtil.boundaryFinder()
                    if (finder == null) {
                        offset = Character.offsetByCodePoints(s, end, -1)
                    } else {
                        // With a finder, the search starts at end - 1. When the finder reports a
                        // negative value, or no finder exists, the offset steps back one code
                        // point, so a surrogate pair counts as one character.
                        val previous = finder.previousBoundary(s, end - 1)
                        offset = if (previous < 0) Character.offsetByCodePoints(s, end, -1) else previous
                    }
                } else {
                    offset = -1
                }
                if (offset != -1) {
                    // Backward results put the distance in the first slot. For example, end 7 with
                    // offset 5 gives TextRange(2, 0). An end of 0 gives offset -1, so the result
                    // is null.
                    return TextRange((request.selection and 0xffffffffL).toInt() - offset, 0)
                }
                return null
            }
            5 -> {
                val request = o as TextLayoutRequest
                val s = request.content.text
                val next = CoreUtil.nextBoundary(s, (request.selection and 0xffffffffL).toInt())
                if (next != -1) {
                    // Forward results put the distance in the second slot. For example, a next
                    // boundary of 12 with end 7 gives TextRange(0, 5). A -1 from nextBoundary
                    // gives null.
                    return TextRange(0, next - (request.selection and 0xffffffffL).toInt())
                }
                return null
            }
            6 -> {
                val request = o as TextLayoutRequest
                // The word and line cases use the same slot rules with the request's own start and
                // end helpers. A null from a helper makes the case return null.
                val start = request.wordStart() ?: return null
                return TextRange((request.selection and 0xffffffffL).toInt() - start, 0)
            }
            7 -> {
                val request = o as TextLayoutRequest
                val wordEnd = request.wordEnd() ?: return null
                return TextRange(0, wordEnd - (request.selection and 0xffffffffL).toInt())
            }
            8 -> {
                val request = o as TextLayoutRequest
                val start = request.lineStart() ?: return null
                return TextRange((request.selection and 0xffffffffL).toInt() - start, 0)
            }
            9 -> {
                val request = o as TextLayoutRequest
                val lineEnd = request.lineEnd() ?: return null
                return TextRange(0, lineEnd - (request.selection and 0xffffffffL).toInt())
            }
            10 -> {
                val list = o as List<*>
                // Index 0 holds the offset and index 1 the vertical flag; true picks Vertical.
                val orientation = if (list[1] as Boolean) Orientation.Vertical else Orientation.Horizontal
                val offset = list[0] as Float
                return ScrollPosition(orientation, offset)
            }
            11 -> {
                val range = o as AnnotatedSpan
                val item = range.item
                // A link marker with any of the four styles set gets a second span over the same
                // range. That span carries the base span style, or a default SpanStyle when only
                // the focused, hovered or pressed style is set. Every other span comes back alone
                // in a one-element list.
                if (item is LinkMarker) {
                    val itemStyle = item.style()
                    if (itemStyle != null && (itemStyle.spanStyle != null || itemStyle.focusedStyle != null ||
                            itemStyle.hoveredStyle != null || itemStyle.pressedStyle != null)) {
                        val linkStyle = item.style()
                        val spanStyle = linkStyle?.spanStyle ?: SpanStyle()
                        return Helpers.listOf(arrayOf(range, AnnotatedSpan(range.start, range.end, spanStyle)))
                    }
                }
                return Helpers.listOf(arrayOf(range))
            }
            12 -> {
                val receiver = o as DrawScope
                // Unit is stored under the colors flag key on the draw scope.
                receiver.set(Colors.flagKey, Unit)
                return Unit
            }
            13 -> {
                val context = o as Context
                val packageManager = context.packageManager
                val intent = Intent()
                intent.setAction(Intent.ACTION_PROCESS_TEXT)
                intent.setType("text/plain")
                // The query finds activities that accept ACTION_PROCESS_TEXT for plain text and
                // passes no flags.
                val activities = packageManager.queryIntentActivities(intent, 0)
                val allowed = ArrayList<Any?>(activities.size)
                for (j in 0 until activities.size) {
                    val resolveInfo = activities[j]
                    // activities of other apps need to be exported and allowed for this app
                    if (context.packageName != resolveInfo.activityInfo.packageName) {
                        val activityInfo = resolveInfo.activityInfo
                        if (!activityInfo.exported) {
                            continue
                        }
                        val permission = activityInfo.permission
                        // Any result other than PERMISSION_GRANTED skips the activity.
                        if (permission != null && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            continue
                        }
                    }
                    // Activities from this app's own package are kept without the export and
                    // permission checks.
                    allowed.add(resolveInfo)
                }
                return allowed
            }
            14 -> {
                return MapWrapper(o as Map<String, Any?>)
            }
            15 -> {
                return o
            }
            16 -> {
                // The observer list is read and every observer is called while AppState's lock is
                // held. They all receive the same input, in list order, before this call returns
                // Unit.
                synchronized(AppState.lock) {
                    val observers = AppState.observers as List<*>
                    for (i in 0 until observers.size) {
                        val observer = observers[i] as (Any?) -> Any?
                        observer.invoke(o)
                    }
                }
                return Unit
            }
            17 -> {
                o as StateEvent
                return Unit
            }
            18 -> {
                o as AnimatedScope
                // The enter transition joins two transitions built on the same 260 timed spec, the
                // second scaling from 0.985. The exit uses a 160 timed spec.
                val enter = Transitions.enterTransition(SpringSpecs.timed(260, 0, null, 6), 2)
                    .plus(Transitions.scaledEnterTransition(SpringSpecs.timed(260, 0, null, 6), 0.985f))
                val exit = Transitions.exitTransition(SpringSpecs.timed(160, 0, null, 6), 2)
                return TransitionSpec(enter, exit)
            }
            19 -> {
                o as Int
                return o
            }
            20 -> {
                val builder = o as SerialDescriptorBuilder
                // Five named elements are declared in a fixed order, each wrapped in a
                // DeferredDescriptor over DescriptorFactory ids 20 to 24 in the same order.
                SerialDescriptorBuilder.element(builder, "JsonPrimitive", DeferredDescriptor(DescriptorFactory(20)))
                SerialDescriptorBuilder.element(builder, "JsonNull", DeferredDescriptor(DescriptorFactory(21)))
                SerialDescriptorBuilder.element(builder, "JsonLiteral", DeferredDescriptor(DescriptorFactory(22)))
                SerialDescriptorBuilder.element(builder, "JsonObject", DeferredDescriptor(DescriptorFactory(23)))
                SerialDescriptorBuilder.element(builder, "JsonArray", DeferredDescriptor(DescriptorFactory(24)))
                return Unit
            }
            21 -> {
                val entry = o as Map.Entry<*, *>
                val key = entry.key as String
                val value = entry.value as JsonElement
                val builder = StringBuilder()
                // The key is written quoted, then a colon, then the element's string form. For
                // example, key a with the primitive 1 gives "a":1.
                JsonStringWriter.appendQuoted(builder, key)
                return builder.append(':').append(value).toString()
            }
            22 -> {
                val s = o as String
                // Lines are kept when they have content and do not start with #. A line with
                // spaces before # does not start with #, so it is kept.
                return !(s.isBlank() || s.startsWith("#"))
            }
            23 -> {
                // The result is whatever cutAt returns for a space separator, lowercased.
                return cutAt(o as String, ' ').lowercase()
            }
            24 -> {
                return (o as MatchResult).value
            }
            25 -> {
                // Only transcript entries with non-blank text pass.
                return !(o as TranscriptEntry).text.isBlank()
            }
            26 -> {
                val entry = o as TranscriptEntry
                val text = entry.text.trim()
                val entryId = entry.id
                // Runs of whitespace, newlines included, collapse to single spaces for the
                // preview. The trimmed full text is kept separately as the item's text.
                var s = Pattern.compile("\\s+").matcher(text).replaceAll(" ")
                // long previews are cut at a word boundary past the middle
                if (s.length > 140) {
                    val head = s.take(140)
                    // For example, take a 300-character text cut to 140 characters. If its last
                    // space is at 100, the preview is the first 100 characters plus an ellipsis. A
                    // last space at 70 or earlier, or none at all (-1), gives a hard cut at 140.
                    var index = head.lastIndexOf(' ')
                    if (index <= 70) {
                        index = head.length
                    }
                    s = head.take(index).trimEnd() + "…"
                }
                // The flag is true for trimmed text longer than 90 characters or containing a
                // newline. It is measured before whitespace is collapsed.
                return Item(entryId, text, s, text.length > 90 || text.contains('\n'), entry.timestampMs)
            }
            27 -> {
                val builder = o as JsonBuilder
                // With encodeDefaults set, kotlinx serialization also writes properties that hold
                // their default values.
                builder.encodeDefaults = true
                return Unit
            }
            28 -> {
                // The match must have at least one capture group, and group 1's text is returned.
                return (o as MatchResult).groupValues[1] as CharSequence
            }
            else -> {
                // Any other id tests for a Features prefix, ignoring case, so the input must be a
                // String.
                return (o as String).startsWith("Features", ignoreCase = true)
            }
        }
    }
}
