/*
 * Adapts one (Any?) -> Any? function type to many unrelated small jobs, picking the body by
 * caseIndex and working on the single captured value. The jobs include Compose tree-traversal
 * callbacks, scroll-delta clamping, drawing a Drawable or a border outline, transcript text
 * clean-up by session mode, writing settings into a Builder, and filtering or labelling installed
 * applications. Each case casts captured and p1 to the types it expects. The caller must pair a
 * caseIndex with a captured object of the matching type. A mismatch throws ClassCastException at
 * the first cast. No state is shared between cases except through the captured objects themselves.
 */
package app.core

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt

import app.core.util.JobCanceller
import app.correction.LambdaTable
import app.correction.Segment
import app.correction.SessionMode
import app.correction.SettingCategory
import app.correction.SettingChoice
import app.correction.TextPatterns
import app.correction.TranscriptBuffer
import app.credentials.Builder
import app.factories.SingletonFactory
import app.live.RecognizerCallbacks
import app.settings.Keys
import app.voice.state.InstalledApp

import java.util.regex.Pattern

import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.min

/**
 * Single function object that runs one of several small lambda bodies; [caseIndex] selects the body
 * and [captured] holds the value that body works on.
 */
class DispatchLambda(
    @JvmField val caseIndex: Int,
    @JvmField val captured: Any?,
) : (Any?) -> Any? {
    /**
     * The extra argument is accepted but never stored or read, so this builds the same object as
     * the primary constructor.
     */
    constructor(caseIndex: Int, captured: Any?, extra: Any?) : this(caseIndex, captured)

    /**
     * Any caseIndex not matched below, including negative values and values of 29 or more, falls
     * through to the final else branch.
     */
    override fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            0 -> {
                // Cases 0, 1 and 13 do not use p1. They wrap captured in a new IndexedLambda with
                // index 0, 2 and 11 respectively.
                return IndexedLambda(0, captured)
            }
            1 -> {
                return IndexedLambda(2, captured)
            }
            2 -> {
                // Returns true when captured is null or when d returns null; otherwise returns d's
                // result unchanged.
                return ((captured as e1.f_2?)?.d(p1)) ?: true
            }
            3 -> {
                // Collects the t value of each visited node into the list held by ref, creating
                // the list on the first visit, so the caller reads ref.element after the
                // traversal.
                val ref = captured as Ref.ObjectRef<MutableList<Any?>?>
                val node = p1 as TraversableNode
                val state = (node as TraversablePrefetchStateNode).t
                var current = ref.element
                if (current != null) {
                    current.add(state)
                } else {
                    current = mutableListOf(state)
                }
                ref.element = current
                // Skipping the subtree means nodes nested under a node that was already collected
                // are not visited.
                return TraversableNode.Companion.TraverseDescendantsAction.SkipSubtreeAndContinueTraversal
            }
            4 -> {
                val handleState = captured as o0.p_2
                (p1 as n2.j_2).g(
                    o0.p0.c,
                    o0.o0_2(
                        d0.x0_2.Cursor,
                        handleState.b(),
                        o0.n0_2.Middle,
                        true,
                    ),
                )
                return kotlin.Unit
            }
            5 -> {
                val scroller = captured as d0.m2_2
                // Adds the delta to childNode.h() but keeps the sum between 0 and maxSize.h(),
                // applies it through i, and returns only the part of the delta actually applied.
                val delta = p1 as Float
                val childNode = scroller.a_3
                val nextSize = childNode.h() + delta
                val maxSize = scroller.b
                // With h() at 40, a maximum of 50 and delta 15, nextSize is 55, so the applied
                // delta becomes 10 and h() ends at 50. A delta of -50 gives -10, so the applied
                // delta becomes -40 and h() ends at 0.
                val clampedDelta =
                    when {
                        nextSize > maxSize.h() -> maxSize.h() - childNode.h()
                        nextSize < 0f -> -childNode.h()
                        else -> delta
                    }
                childNode.i(childNode.h() + clampedDelta)
                return clampedDelta
            }
            6 -> {
                (captured as JobCanceller).f(null)
                return kotlin.Unit
            }
            7 -> {
                // Returns true when the action is null or its result is null.
                val action = (captured as e1.e_2).h
                return (action?.d(p1)) ?: true
            }
            8 -> {
                val provider = captured as f1.y_2
                // All work runs while holding provider.g. The !! operators throw
                // NullPointerException if provider.i or instance.b is null.
                synchronized(provider.g) {
                    val instance = provider.i!!
                    val type = instance.b!!
                    val parent = instance.d
                    // The set is created lazily on first use and registered through f.m only at
                    // that moment. Later calls reuse instance.c without registering it again.
                    val set = instance.c ?: run {
                        val newSet = n.d0_2()
                        instance.c = newSet
                        instance.f.m(type, newSet)
                        newSet
                    }
                    instance.c(p1, parent, type, set)
                }
                return kotlin.Unit
            }
            9 -> {
                // Sizes the Drawable to the scope's packed size and draws it on the scope's
                // canvas.
                val drawable = captured as Drawable
                val scope = p1 as q1.d_2
                val canvas = scope.D().f()
                // The packed size holds the width's float bits in the high 32 bits and the
                // height's in the low 32. Each value is truncated to Int, so a 100.7 by 40.2 size
                // gives bounds 0, 0, 100, 40.
                drawable.setBounds(
                    0,
                    0,
                    Float.fromBits((scope.e() shr 32).toInt()).toInt(),
                    Float.fromBits((scope.e() and 0xffffffffL).toInt()).toInt(),
                )
                drawable.draw(o1.b_2.a(canvas))
                return kotlin.Unit
            }
            10 -> {
                val holder = captured as j0.b_2
                val scope = p1 as f0.a_2
                holder.v.invoke(scope, f2.g_2.i(holder, AndroidCompositionLocals_androidKt.b))
                return kotlin.Unit
            }
            11 -> {
                val scope = captured as f0.a_2
                (p1 as (Any?) -> Any?).invoke(scope)
                return kotlin.Unit
            }
            12 -> {
                // Runs the captured action on the t value of each traversed node and returns true
                // after each call. Any node that is not a j0.a_2 makes this throw instead.
                val action = captured as DispatchLambda
                val mapNode = p1 as TraversableNode
                if (mapNode !is j0.a_2) {
                    throw IllegalStateException("TextContextMenuDataNode.TraverseKey key must only be attached to instances of TextContextMenuDataNode.")
                }
                action.invoke(mapNode.t)
                return true
            }
            13 -> {
                return IndexedLambda(11, captured)
            }
            14 -> {
                val bufferObj = captured as TranscriptBuffer
                val segment = p1 as Segment
                // Only the segment's text is passed on; the rest of the Segment is ignored.
                return bufferObj.normalize(segment.text)
            }
            15 -> {
                // Rewrites recognised text according to the session mode ordinal. Blank text is
                // returned untouched, without trimming. Any other text is trimmed first, and mode
                // 0 does nothing further.
                val mode = captured as SessionMode
                var text = p1 as String
                if (!text.isBlank()) {
                    text = text.trim()

                    val emailPattern = TextPatterns.emailPattern
                    when (mode.ordinal) {
                        0 -> {
                        }

                        1 -> {
                            // Mode 1 applies the replacement table first. It then drops a single
                            // trailing period, unless the text ends in ".." or contains an
                            // emailPattern match.
                            text = TextPatterns.replacementPattern.replace(text, LambdaTable(1))
                            // For example, "Call me." becomes "Call me", while "Wait.." is kept as
                            // it is.
                            if (text.endsWith(".") && !text.endsWith("..") && !emailPattern.containsMatchIn(text)) {
                                text = text.dropLast(1).trimEnd()
                            }
                        }

                        2 -> {
                            // Mode 2 walks the text once. At each sentence start, it lowercases
                            // the first letter of the first word unless the whole word is a known
                            // acronym, then strips removalPattern matches and collapses runs of
                            // spaces.
                            val textBuilder = StringBuilder(text)
                            var i = 0
                            // true while the scan is at the start of a sentence
                            var makeUpperCase = true
                            while (i < textBuilder.length) {
                                val char = textBuilder[i]
                                if (makeUpperCase && char.isLetter()) {
                                    // A word runs over letters, digits and both straight and curly
                                    // apostrophes, so "don't" is checked against the acronym list
                                    // as one word.
                                    var wordEnd = i
                                    while (wordEnd < textBuilder.length &&
                                            (textBuilder[wordEnd].isLetterOrDigit() || textBuilder[wordEnd] == '\'' || textBuilder[wordEnd] == '’')
                                        ) {
                                        wordEnd++
                                    }
                                    val isKnownAcronym = TextPatterns.isKnownAcronym(textBuilder.substring(i, wordEnd))
                                    if (!isKnownAcronym) {
                                        textBuilder.setCharAt(i, char.lowercaseChar())
                                    }
                                    i = wordEnd
                                    makeUpperCase = false
                                    continue
                                }
                                if (char == '.' || char == '!' || char == '?') {
                                    // A sentence start is armed only when the . ! or ? ends the
                                    // text or is followed by a character that m6.a_2.E accepts.
                                    makeUpperCase = i + 1 >= textBuilder.length || m6.a_2.E(textBuilder[i + 1])
                                } else if (!m6.a_2.E(char) && !"\"'“‘(".contains(char)) {
                                    makeUpperCase = false
                                }
                                i++
                            }
                            val clean = TextPatterns.removalPattern.replace(textBuilder.toString(), "")
                            // A run of two or more spaces left by the removal becomes one space,
                            // and the result is trimmed. For example, "a  b " becomes "a b".
                            text = Pattern.compile(" {2,}").matcher(clean).replaceAll(" ").trim()
                        }

                        3 -> {
                            // Mode 3 swaps a single trailing period for "!" under the same checks
                            // as mode 1, so "Great." becomes "Great!".
                            if (text.endsWith(".") && !text.endsWith("..") && !emailPattern.containsMatchIn(text)) {
                                text = text.dropLast(1) + "!"
                            }
                        }

                        else -> throw NoWhenBranchMatchedException()
                    }
                }
                return text
            }
            16 -> {
                (captured as RecognizerCallbacks).onResult(p1 as app.live.Result)
                return kotlin.Unit
            }
            17 -> {
                val category = captured as SettingCategory
                val builder = p1 as Builder
                builder.put(Keys.category, category.value)
                return kotlin.Unit
            }
            18 -> {
                val vocabulary = captured as List<String>
                val builder = p1 as Builder
                // Entries are trimmed and empties dropped, and the Set removes duplicates. For
                // example, [" a ", "", "a"] is stored as {"a"}.
                builder.put(Keys.vocabulary, vocabulary.map { it.trim() }.filter { it.isNotEmpty() }.toSet())
                return kotlin.Unit
            }
            19 -> {
                val choice = captured as SettingChoice
                val builder = p1 as Builder
                // The choice is stored by its enum name, so renaming a constant changes the stored
                // value.
                builder.put(Keys.choice, choice.name)
                return kotlin.Unit
            }
            20 -> {
                val layout = captured as d0.e0_2
                val converter = q.d_2.j
                val entry = p1 as q.h_2
                layout.invoke(entry.e.value, converter.b.invoke(entry.f))
                return kotlin.Unit
            }
            21 -> {
                val context = captured as Application
                val info = p1 as ApplicationInfo
                // Returns true for any application whose package differs from this running
                // application's own package.
                return info.packageName != context.packageName
            }
            22 -> {
                val packageManager = captured as PackageManager
                val info = p1 as ApplicationInfo
                // The label comes from PackageManager.getApplicationLabel and is converted to a
                // String. It is paired with the package name in an InstalledApp.
                val label = packageManager.getApplicationLabel(info).toString()
                return InstalledApp(info.packageName, label)
            }
            23 -> {
                val provider = captured as SingletonFactory
                return provider.invoke()
            }
            24 -> {
                val factory = captured as a1.l_2
                val itemIndex = p1 as Int
                return factory.b(itemIndex)
            }
            25 -> {
                // Builds the border draw result for the node's outline shape.
                val border = captured as s.o_2
                val cacheScope = p1 as l1.d_2
                val borderWidth = border.w
                val drawResult: a6.j_2
                // The border is drawn only when the scaled width is non-negative and minDimension
                // is positive. Otherwise the result built from q2.x_2(12) is returned.
                if (cacheScope.c() * borderWidth >= 0f && n1.e_2.b(cacheScope.f.e()) > 0f) {
                    // When border.w matches 0 under c3.f_2.a, the stroke is one pixel. Otherwise
                    // it is c() times the width, rounded up, and then capped at half of
                    // minDimension rounded up. For example, c() 2.5, width 3 and minDimension 10
                    // give 8, capped to 5.
                    val strokeWidth =
                        if (c3.f_2.a(border.w, 0f)) {
                            1f
                        } else {
                            ceil(cacheScope.c() * border.w)
                        }
                    val minDimension = n1.e_2.b(cacheScope.f.e())
                    val strokePx = min(strokeWidth, ceil(minDimension / 2f))
                    val halfStroke = strokePx / 2f
                    val topLeft =
                        (halfStroke.toRawBits().toLong() shl 32) or (halfStroke.toRawBits().toLong() and 0xffffffffL)
                    val insetWidth = Float.fromBits((cacheScope.f.e() shr 32).toInt()) - strokePx
                    val insetHeight = Float.fromBits((cacheScope.f.e() and 0xffffffffL).toInt()) - strokePx
                    val insetSize =
                        (insetWidth.toRawBits().toLong() shl 32) or (insetHeight.toRawBits().toLong() and 0xffffffffL)
                    val doubleStroke = strokePx * 2f
                    // fillsShape is true when two strokes exceed minDimension. With a 5 px stroke
                    // and minDimension 10, 10 does not exceed 10, so the outline is stroked rather
                    // than filled.
                    val fillsShape = doubleStroke > n1.e_2.b(cacheScope.f.e())
                    val outline = border.y.a(cacheScope.f.e(), cacheScope.f.layoutDirection, cacheScope)
                    if (outline is o1.z_2) {
                        val brush = border.x
                        val path = outline.b
                        if (fillsShape) {
                            drawResult = cacheScope.a(DrawBlockLambda(20, outline, brush))
                        } else {
                            // A non-null brush selects bitmap config 1 and a colour filter built
                            // from brush.b with mode 5. A null brush selects config 0 and no
                            // filter.
                            val bitmapConfig: Int
                            val colorFilter: o1.k_2?
                            if (brush != null) {
                                colorFilter = o1.k_2(o1.p_2.b(1f, brush.b), 5)
                                bitmapConfig = 1
                            } else {
                                bitmapConfig = 0
                                colorFilter = null
                            }
                            val pathBounds = path.d()
                            val top = pathBounds.b
                            val left = pathBounds.a_3
                            // border.v is created once and then reused, keeping its path, bitmap,
                            // canvas and draw scope across calls.
                            if (border.v == null) {
                                border.v = s.l_2()
                            }
                            val pathCache = border.v!!
                            var borderPath = pathCache.d
                            if (borderPath == null) {
                                borderPath = o1.j_2.a()
                                pathCache.d = borderPath
                            }
                            borderPath.f()
                            o1.h_2.b(borderPath, pathBounds)
                            borderPath.e(borderPath, path, 0)
                            val bitmapRef = Ref.ObjectRef<o1.e_2>()
                            // The bitmap spans the path bounds rounded up. For example, bounds
                            // from 0.5 to 20.2 give a width of 20. The width is packed in the high
                            // 32 bits and the height in the low 32 bits, the same layout as the
                            // other packed sizes.
                            val bitmapWidth = ceil(pathBounds.c - left).toInt()
                            val bitmapSize =
                                (ceil(pathBounds.d - top).toInt().toLong() and 0xffffffffL) or (bitmapWidth.toLong() shl 32)
                            val bitmapCache = border.v!!
                            var imageBitmap = bitmapCache.a
                            var canvas = bitmapCache.b
                            val currentConfig = if (imageBitmap != null) o1.v_2(imageBitmap.a()) else null
                            // When the cached bitmap reports config 0, any requested config counts
                            // as a match. Otherwise the requested config must equal the cached
                            // one.
                            val configMatches =
                                if (currentConfig == null || currentConfig.a != 0) {
                                    val config = if (imageBitmap != null) o1.v_2(imageBitmap.a()) else null
                                    config != null && bitmapConfig == config.a
                                } else {
                                    true
                                }
                            // Reuse the cached bitmap only when it is large enough and has the needed config.
                            if (imageBitmap == null || canvas == null ||
                                Float.fromBits((cacheScope.f.e() shr 32).toInt()) > imageBitmap.a.width ||
                                Float.fromBits((cacheScope.f.e() and 0xffffffffL).toInt()) > imageBitmap.a.height ||
                                !configMatches
                            ) {
                                // A new bitmap and canvas replace the cache when either is
                                // missing, when the node's size exceeds the cached bitmap, or when
                                // the configs differ.
                                imageBitmap = o1.m_2.f((bitmapSize shr 32).toInt(), (bitmapSize and 0xffffffffL).toInt(), bitmapConfig)
                                bitmapCache.a = imageBitmap
                                canvas = o1.m_2.a(imageBitmap)
                                bitmapCache.b = canvas
                            }
                            var drawScope = bitmapCache.c
                            if (drawScope == null) {
                                drawScope = q1.b_2()
                                bitmapCache.c = drawScope
                            }
                            val drawContext = drawScope.g
                            val drawParams = drawScope.f
                            val drawSize = l8.a_2.N(bitmapSize)
                            val layoutDirection = cacheScope.f.layoutDirection
                            // The shared draw scope's density, layout direction, canvas and size
                            // are saved here and restored after rendering, because the same scope
                            // object lives on in the cache.
                            val previousDensity = drawParams.a
                            val previousLayoutDirection = drawParams.b
                            val previousCanvas = drawParams.c
                            val previousSize = drawParams.d
                            drawParams.a = cacheScope
                            drawParams.b = layoutDirection
                            drawParams.c = canvas
                            drawParams.d = drawSize
                            canvas.n()
                            q1.d_2.L(drawScope, o1.p_2.b, drawSize, 58)
                            val offsetX = -left
                            val offsetY = -top
                            (drawContext.b as a6.m_2).s(offsetX, offsetY)
                            // The translation by minus the bounds' left and top is undone in
                            // finally, so an exception while drawing does not leave the transform
                            // shifted.
                            try {
                                q1.d_2.q(drawScope, outline.b, brush, 0f, q1.g_2(doubleStroke, 0f, 0, 0, 30), 52)
                                // The scale stretches the drawing by one pixel across each
                                // dimension. A 20 px width gives 21 divided by 20, which is 1.05.
                                val scaleX =
                                    (Float.fromBits((drawScope.e() shr 32).toInt()) + 1f) /
                                        Float.fromBits((drawScope.e() shr 32).toInt())
                                val scaleY =
                                    (Float.fromBits((drawScope.e() and 0xffffffffL).toInt()) + 1f) /
                                        Float.fromBits((drawScope.e() and 0xffffffffL).toInt())
                                val pivot = drawScope.P()
                                val savedSize = drawContext.k()
                                drawContext.f().n()
                                // The inner drawing runs under the scale, and finally restores the
                                // size saved before it through drawContext.w.
                                try {
                                    (drawContext.b as a6.m_2).r(scaleX, scaleY, pivot)
                                    q1.d_2.q(drawScope, borderPath, brush, 0f, null, 28)
                                } finally {
                                    drawContext.f().k()
                                    drawContext.w(savedSize)
                                }
                            } finally {
                                (drawContext.b as a6.m_2).s(-offsetX, -offsetY)
                            }
                            canvas.k()
                            drawParams.a = previousDensity
                            drawParams.b = previousLayoutDirection
                            drawParams.c = previousCanvas
                            drawParams.d = previousSize
                            imageBitmap.a.prepareToDraw()
                            bitmapRef.element = imageBitmap
                            drawResult = cacheScope.a(q2.n_2(pathBounds, bitmapRef, bitmapSize, colorFilter))
                        }
                    } else if (outline is o1.b0_2) {
                        val brush = border.x
                        val roundRect = outline.b
                        // When m6.a_2.C accepts the rounded rect, only its e radius is passed to
                        // s.n_2. Otherwise the outline is built as a path.
                        if (m6.a_2.C(roundRect)) {
                            val cornerRadius = roundRect.e
                            val stroke = q1.g_2(strokePx, 0f, 0, 0, 30)
                            drawResult = cacheScope.a(
                                s.n_2(fillsShape, brush, cornerRadius, halfStroke, strokePx, topLeft, insetSize, stroke)
                            )
                        } else {
                            if (border.v == null) {
                                border.v = s.l_2()
                            }
                            val pathCache = border.v!!
                            var borderPath = pathCache.d
                            if (borderPath == null) {
                                borderPath = o1.j_2.a()
                                pathCache.d = borderPath
                            }
                            borderPath.f()
                            o1.h_2.c(borderPath, roundRect)
                            // When the stroke does not fill the shape, an inner rounded rect inset
                            // by strokePx on each side is built. Its corner radii are derived from
                            // strokePx through a.a_2.D and combined into borderPath.
                            if (!fillsShape) {
                                val innerPath = o1.j_2.a()
                                val innerRight = roundRect.b() - strokePx
                                val innerBottom = roundRect.a() - strokePx
                                val topLeftRadius = a.a_2.D(strokePx, roundRect.e)
                                val topRightRadius = a.a_2.D(strokePx, roundRect.f)
                                val bottomLeftRadius = a.a_2.D(strokePx, roundRect.h)
                                val bottomRightRadius = a.a_2.D(strokePx, roundRect.g)
                                o1.h_2.c(
                                    innerPath,
                                    n1.d_2(
                                        strokePx,
                                        strokePx,
                                        innerRight,
                                        innerBottom,
                                        topLeftRadius,
                                        topRightRadius,
                                        bottomRightRadius,
                                        bottomLeftRadius,
                                    ),
                                )
                                borderPath.e(borderPath, innerPath, 0)
                            }
                            drawResult = cacheScope.a(DrawBlockLambda(19, borderPath, brush))
                        }
                    } else {
                        if (outline !is o1.a0_2) {
                            throw NoWhenBranchMatchedException()
                        }
                        val brush = border.x
                        // A filled rectangle starts at offset 0 and uses the full node size with
                        // the q1.f_2.b style. Otherwise it is inset by half a stroke and drawn
                        // with a stroke style of strokePx.
                        val rectTopLeft = if (fillsShape) 0L else topLeft
                        val rectSize = if (fillsShape) cacheScope.f.e() else insetSize
                        val style: q1.c_2 = if (fillsShape) q1.f_2.b else q1.g_2(strokePx, 0f, 0, 0, 30)
                        drawResult = cacheScope.a(s.m_2(brush, rectTopLeft, rectSize, style))
                    }
                } else {
                    drawResult = cacheScope.a(q2.x_2(12))
                }
                return drawResult
            }
            26 -> {
                val process = captured as s.u_2
                // B runs only while A is true; otherwise this returns Unit without side effects.
                if (process.A) {
                    process.B.invoke()
                }
                return kotlin.Unit
            }
            27 -> {
                val args = captured as s.c1_2
                val delta = p1 as Float
                val state = args.a
                // new position including the fraction carried over from earlier scrolls
                val absoluteDelta = state.h() + delta + args.e
                // args.e carries the fraction lost to rounding on the previous call. For example,
                // with h() at 10, delta 2.3 and carry 0.4, absoluteDelta is 12.7. If a.a_2.k
                // returns 12.7, then 2.7 is consumed, h() rises by 3 to 13, and the carry becomes
                // -0.3.
                val clamped = a.a_2.k(absoluteDelta, 0f, args.d.h())
                val consumed = clamped - state.h()
                val rounded = Math.round(consumed)
                state.i(state.h() + rounded)
                args.e = consumed - rounded
                // When a.a_2.k returns absoluteDelta unchanged, the caller gets back its own
                // delta. Otherwise it gets the consumed amount, which includes the previous carry.
                return if (absoluteDelta == clamped) delta else consumed
            }
            28 -> {
                val provider = captured as d0.p1_2
                provider.invoke()
                return kotlin.Unit
            }
            else -> {
                val host = captured as u.e1_2
                // The coordinates are stored on every call, but the E0, F0, y and G0 steps run
                // only while z is set.
                val coordinates = p1 as d2.w_2
                val delegate = host.L
                delegate.x = coordinates
                if (delegate.z) {
                    val rect = delegate.E0()
                    if (rect != null && !delegate.F0(rect, delegate.A)) {
                        delegate.y = true
                        delegate.G0()
                    }
                }
                // z is cleared on every path, so the check above runs at most once until z is set
                // again.
                delegate.z = false
                return kotlin.Unit
            }
        }
    }
}
