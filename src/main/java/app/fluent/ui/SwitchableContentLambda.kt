/*
 * Bundles five unrelated three-argument bodies into one j8.f_2, with caseIndex choosing the body
 * and firstArg and secondArg holding the values it captures. Case 0 shows a MessagePill from a
 * state value, and case 1 draws a Download control whose click object is cached in the composer.
 * Case 2 writes a row of labels describing a TranscriptEntry, and case 3 feeds a down change into
 * a node and its channel. The remaining indexes apply a resolved Typeface span to a Spannable. The
 * captured values are cast per case, so an instance only works with the pair its case expects.
 */
package app.fluent.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import com.pelvora.fluent.MainActivity
import com.pelvora.fluent.data.TranscriptEntry
import java.util.Locale
import theme.AppColors
import transcript.TranscriptUi

class SwitchableContentLambda(
    val caseIndex: Int,
    val firstArg: Any?,
    val secondArg: Any?
) : j8.f_2 {

    override fun a(p0: Any?, p1: Any?, p2: Any?): Any {
        when (caseIndex) {
            0 -> {
                val activity = firstArg as MainActivity
                val title = secondArg as v0.w0_2<*>
                val scope = p0 as p.x_2
                val composer = p1 as v0.r_2
                val flags = p2 as Int

                // A null title value is shown as an empty string, so the pill is composed even
                // before any title has been set.
                activity.MessagePill(
                    title.value as String? ?: "",
                    composer, 0
                )
                return Unit
            }
            1 -> {
                val context = firstArg as Context
                val url = secondArg as String
                val scope = p0 as x.y0_2
                val composer = p1 as v0.r_2
                val flags = p2 as Int

                // When the composer.N test on bits 0x1 and 0x11 of flags is false, the body is
                // skipped and composer.Q() is called instead; case 2 uses the same pattern.
                if (composer.N(flags and 0x1, (flags and 0x11) != 16)) {
                    // Using `or` rather than `||` makes both composer.h(context) and
                    // composer.f(url) run every time; the click object a0.y0_2 is rebuilt only
                    // when either reports a change or the slot still holds v0.n_2.a.
                    val secondary = composer.h(context) or composer.f(url)
                    var callback = composer.K()
                    if (secondary || callback == v0.n_2.a) {
                        callback = a0.y0_2(21, context, url)
                        composer.f0(callback)
                    }

                    l5.r_2.g(
                        "Download",
                        callback as j8.a_2,
                        null, false, false, null, true,
                        composer, 1572870, 60
                    )

                } else {
                    composer.Q()
                }
                return Unit
            }
            2 -> {
                val entry = firstArg as TranscriptEntry
                val colors = secondArg as AppColors
                val scope = p0 as x.g0_2
                val composer = p1 as v0.r_2
                val flags = p2 as Int

                if (composer.N(flags and 0x1, (flags and 0x11) != 16)) {
                    // The test is case-insensitive through uppercase(Locale.ROOT): "verbatim" or
                    // "Verbatim" both give Verbatim, and any other mode string is labelled Smart.
                    val modeName =
                        if (entry.mode.uppercase(Locale.ROOT) == "VERBATIM") "Verbatim" else "Smart"

                    l5.r_2.m(
                        modeName,
                        null,
                        o1.p_2(colors.accent),
                        composer, 0, 2
                    )

                    // If TranscriptUi.wordCount returns 12, for example, this label reads "12
                    // words".
                    l5.r_2.m(
                        "${TranscriptUi.wordCount(entry.text)} words",
                        null,
                        null,
                        composer, 0, 6
                    )

                    l5.r_2.m(
                        TranscriptUi.formatDuration(entry.durationMs),
                        null, null, composer, 0, 6
                    )

                    // Every optional label opens a group with composer.V in both branches, using a
                    // shared key when the label is absent, and closes it with composer.p(false),
                    // so the open and close calls stay balanced whatever flags the entry has.
                    if (entry.viaFallback) {
                        composer.V(-1091941518)
                        l5.r_2.m(
                            "Fallback model",
                            null,
                            o1.p_2(colors.warning),
                            composer, 6, 2
                        )
                    } else {
                        composer.V(504849046)
                    }
                    composer.p(false)

                    if (entry.offline) {
                        composer.V(-1091939008)
                        // The engine match is case-sensitive; any value other than whisper, phone
                        // or phonon falls back to plain "On device".
                        val text = when (entry.engine) {
                            "whisper" -> "On device · Whisper"
                            "phone" -> "On device · phone recognizer"
                            "phonon" -> "On device · Phonon"
                            else -> "On device"
                        }
                        l5.r_2.m(
                            text,
                            null,
                            o1.p_2(colors.onDevice),
                            composer, 0, 2
                        )
                    } else {
                        composer.V(504849046)
                    }
                    composer.p(false)

                    if (entry.edited) {
                        composer.V(-1091932294)
                        l5.r_2.m(
                            "Edited",
                            null, null, composer, 6, 6
                        )
                    } else {
                        composer.V(504849046)
                    }
                    composer.p(false)
                } else {
                    composer.Q()
                }
                return Unit
            }
            3 -> {
                val node = firstArg as u.e1_2
                val velocityTracker = secondArg as a2.d_2
                val down = p0 as z1.s_2
                val slopTriggerChange = p1 as z1.s_2
                val overSlopOffset = p2 as n1.b_2

                // node.C is reset to 0L on every call, before the acceptance check, so it is
                // cleared even when node.w rejects the change.
                node.C = 0L

                // Only accepted changes start the channel and forward their delta
                if (node.w.invoke(down) as Boolean) {

                    val listening = node.B

                    if (!listening) {

                        // The channel is created lazily from v2.b_2.a(Int.MAX_VALUE, 6, null) and
                        // kept in node.z. node.B is set to true before u8.x_2.x is called, so
                        // later accepted changes do not pass another u.c0_2 for the same node.
                        if (node.z == null) {
                            node.z = v2.b_2.a(Int.MAX_VALUE, 6, null)
                        }

                        node.B = true
                        u8.x_2.x(
                            node.r0(), null, null,
                            u.c0_2(node, null), 3
                        )
                    }

                    // Every accepted change goes to l5.r_2.v with the velocityTracker and 0L, not
                    // only the first one.
                    l5.r_2.v(velocityTracker, down, 0L)

                    // The position sent is n1.b_2.d of the slop-trigger change's c field and the
                    // over-slop offset's a_3 field; the safe call on the channel skips the send if
                    // node.z is still null.
                    val newPosition = n1.b_2.d(
                        slopTriggerChange.c, overSlopOffset.a_3
                    )

                    val channel = node.z
                    channel?.q(u.n_2(newPosition))
                }
                return Unit
            }
            else -> {
                val spannable = firstArg as Spannable
                val resolver = secondArg as o0.w0_2
                val spanStyle = p0 as q2.e0_2
                val start = p1 as Int
                val end = p2 as Int

                val fontFamily = spanStyle.f
                // Missing span style fields fall back: weight to u2.t_2.k, style to 0, and synthesis
                // to 65535.
                val fontWeight = spanStyle.c ?: u2.t_2.k
                val fontStyle = spanStyle.d?.a ?: 0
                val fontSynthesis = spanStyle.e?.a ?: 65535

                val intrinsics = resolver.g as y2.c_2
                // intrinsics.j resolves the four values. A u2.f0_2 result already carries its
                // Typeface in field f. Any other result goes through t5.m_2 with intrinsics.o;
                // that return value replaces intrinsics.o before its d field is used as the
                // Typeface.
                val result = (intrinsics.j as u2.j_2).b(fontFamily, fontWeight, fontStyle, fontSynthesis)

                if (result !is u2.f0_2) {
                    spannable.setSpan(t2.b_2(1, t5.m_2(result, intrinsics.o).also {
                        intrinsics.o = it
                    }.d as Typeface), start, end, 33)
                } else {

                    spannable.setSpan(
                        t2.b_2(
                            1,
                            (result as u2.f0_2).f as Typeface
                        ),
                        start,
                        end,
                        33
                    )
                }

                return Unit
            }
        }
    }
}
