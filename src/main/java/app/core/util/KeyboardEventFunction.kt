package app.core.util

import accessibility.InsertFailure
import accessibility.InsertSuccess
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import androidx.core.content.FileProvider
import com.pelvora.fluent.accessibility.VoiceAccessibilityService
import com.pelvora.fluent.keyboard.FluentKeyboardService
import app.core.util.b2_2
import java.io.File
import keyboard.PendingEdit
import keyboard.ScreenshotClip
import recording.RecordingBuffer
import viewmodel.TextUpdateJob
import viewmodel.TextViewModel

/**
 * The id picks the behaviour; each branch casts receiver and argument to fixed types and throws
 * ClassCastException on a mismatch.
 */
class KeyboardEventFunction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val id: Int
) : kotlin.jvm.internal.k_2(arity, flags, owner, receiver, name, signature), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (id) {
            0 -> {
                val keyEvent = (p1 as x1.b_2).a
                val node = receiver as b2_2
                val deadKeySetField = node.f
                fun isTerminalKeyDown(event: KeyEvent): Boolean =
                    event.action == KeyEvent.ACTION_DOWN && !Character.isISOControl(event.unicodeChar)
                val composing = node.d
                val textOperations: v2.a_2? = if (!isTerminalKeyDown(keyEvent)) {
                    null
                } else {
                    val deadKeyState = node.i
                    // A combining (dead) key is stashed and composed with the next keystroke;
                    // if the pair doesn't compose, the plain character is used.
                    val codePoint: Int? = run {
                        val raw = keyEvent.unicodeChar
                        if ((raw and KeyCharacterMap.COMBINING_ACCENT) != 0) {
                            // The accent is stored and the keystroke yields no character, so
                            // nothing is inserted yet.
                            deadKeyState.a = raw and KeyCharacterMap.COMBINING_ACCENT_MASK
                            null
                        } else {
                            val composeWith = deadKeyState.a
                            if (composeWith != null) {
                                // The pending accent is cleared before composing, so it applies to
                                // one keystroke only.
                                deadKeyState.a = null
                                val produced = KeyCharacterMap.getDeadChar(composeWith, raw)
                                // getDeadChar returns 0 when the accent and character don't
                                // combine; the raw character is used then.
                                val produced1 = if (produced == 0) null else produced
                                produced1 ?: raw
                            } else {
                                raw
                            }
                        }
                    }
                    // appendCodePoint writes code points above 0xFFFF as a surrogate pair, so the
                    // string may hold two chars.
                    codePoint?.let { v2.a_2(StringBuilder().appendCodePoint(it).toString(), 1) }
                }
                // When node.d is false, the event reports unhandled even though the dead-key state
                // above was already updated.
                if (textOperations != null) {
                    if (composing) {
                        node.a(u5.a_2.l(textOperations))
                        deadKeySetField.a = null
                        true
                    } else {
                        false
                    }
                } else if (x1.c_2.d0(keyEvent) == 2) {
                    val composing2 = node.j.a(keyEvent)
                    if (composing2 != null && (!composing2.f || composing)) {
                        val suggestion_accepted = kotlin.jvm.internal.s_2()
                        suggestion_accepted.f = true
                        val command = c.d_2(composing2, node, suggestion_accepted, 5)
                        val liveComposing = node.c
                        val repliced_text_state = o0.k1_2(liveComposing, node.g, node.a.d(), deadKeySetField)
                        command.invoke(repliced_text_state)
                        val selectionUnchanged = q2.l0_2.b(repliced_text_state.f, liveComposing.b)
                        val newText = repliced_text_state.g
                        // node.k is invoked only when the selection or the text actually changed.
                        if (!selectionUnchanged || newText != liveComposing.a) {
                            node.k.invoke(v2.y_2.a(liveComposing, newText, repliced_text_state.f, 4))
                        }
                        node.h?.e = true
                        // The flag starts true, so the result is true unless the command sets it
                        // to false.
                        suggestion_accepted.f
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            1, 2 -> {
                p1 as Boolean
                receiver as TextViewModel
                Unit
            }
            3 -> {
                (receiver as TextViewModel).updateText(p1 as String)
                Unit
            }
            4, 5 -> {
                val non_empty = p1 as String
                val vm = receiver as TextViewModel
                val scope = androidx.lifecycle.v0_2.i(vm)
                u8.x_2.x(scope, b9.d_2.h, null, TextUpdateJob(vm, non_empty, null, 0), 2)
                Unit
            }
            6 -> {
                (receiver as TextViewModel).updateText(p1 as String)
                Unit
            }
            7 -> {
                val aria_label_m = (p1 as n1.b_2).a_3
                val new_view = receiver as j0.f_2
                val prev_str = f2.g_2.i(new_view, k0.g_2.a) as k0.f_2?
                if (prev_str != null) {
                    val secondary = j0.e_2(new_view, aria_label_m)
                    u8.x_2.x(new_view.r0(), null, null, b0.f_2(new_view, prev_str, secondary, null, 4), 3)
                }
                Unit
            }
            8 -> {
                @Suppress("UNCHECKED_CAST")
                val listener = p1 as (Any?) -> Any?
                (receiver as f0.a_2).b.a(listener)
                Unit
            }
            9 -> {
                val transcribed_text = p1 as String
                val ime = receiver as FluentKeyboardService
                // A closed input session is reported before a missing connection is checked.
                if (!ime.inputStarted) {
                    InsertFailure("the text box closed")
                } else {
                    val ic = ime.currentInputConnection
                    if (ic == null) {
                        InsertFailure("the keyboard is closed")
                    } else {
                        // Insert the spoken words as text at the cursor.
                        val before = ic.getTextBeforeCursor(1, 0)?.toString().orEmpty()
                        val after = ic.getTextAfterCursor(1, 0)?.toString().orEmpty()
                        val fence = before + after
                        val cutAt = before.length
                        val textToInsert = VoiceAccessibilityService.prepareInsertion(cutAt, before.length, fence, transcribed_text)
                        when {
                            // An empty result fails before commitText, so nothing is committed.
                            textToInsert.isEmpty() -> InsertFailure("empty transcription")
                            // A newCursorPosition of 1 leaves the cursor after the inserted text;
                            // a false return means the field rejected it.
                            ic.commitText(textToInsert, 1) -> {
                                ime.onTextCommitted()
                                // The old pending edit is cleared first, so a stale one never
                                // outlives a new insertion when seeding fails.
                                ime.pendingEdit = null
                                // Seed the pending edit from the just-inserted text when it can be
                                // found right before the cursor.
                                if (ime.settings.correctionsEnabled && ime.suggestionsEnabled && !ime.imeFlagSet) {
                                    val snapshot = ime.readExtractedText()
                                    if (snapshot != null) {
                                        val capturedText = snapshot.text.toString()
                                        val cursorPos = snapshot.selectionStart
                                        // With the cursor at 12 after inserting "hello" (5 chars),
                                        // start is 7, and substring(7, 12) must equal "hello".
                                        val start = cursorPos - textToInsert.length
                                        // These bounds checks keep substring from throwing when
                                        // the field changed or the cursor moved.
                                        if (start >= 0 && cursorPos <= capturedText.length &&
                                            capturedText.substring(start, cursorPos) == textToInsert
                                        ) {
                                            ime.pendingEdit = PendingEdit(
                                                insertionStart = start,
                                                insertionEnd = cursorPos,
                                                editedAtMillis = System.currentTimeMillis(),
                                                beforeText = capturedText,
                                            )
                                        }
                                    }
                                }
                                InsertSuccess(textToInsert)
                            }
                            else -> InsertFailure("the field did not accept the text")
                        }
                    }
                }
            }
            10 -> {
                val clip = p1 as ScreenshotClip
                val ime = receiver as FluentKeyboardService
                // With no connection or editor info, the clip is dropped with no message.
                val live_connection = ime.currentInputConnection ?: return Unit
                val input_info = ime.currentInputEditorInfo ?: return Unit
                val path_label = clip.uri
                val label = clip.displayName
                // Any exception while copying or building the URI, including an unregistered
                // provider authority, becomes null and the error message.
                val finalUri_5 = runCatching {
                    val local_filename_3 = ime.cacheDir
                    val dir = File(local_filename_3, "clips").apply { mkdirs() }
                    // Evict stale exports.
                    dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > java.util.concurrent.TimeUnit.HOURS.toMillis(1) }
                        ?.forEach { it.delete() }
                    // Any display name not ending in .jpg or .jpeg is stored as png.
                    val file_name = if (label.endsWith(".jpg", ignoreCase = true) || label.endsWith(".jpeg", ignoreCase = true)) "jpg" else "png"
                    // The name keeps only letters and digits of the last path segment, so the same
                    // clip maps to the same file and is copied once.
                    val safeId = "screenshot_${clip.capturedAt}_${path_label.lastPathSegment.orEmpty().filter { it.isLetterOrDigit() }}.$file_name"
                    val outFile = File(dir, safeId)
                    if (!outFile.exists()) ime.contentResolver.openInputStream(path_label)?.use { input -> outFile.outputStream().use { output -> input.copyTo(output) } }
                    // A content:// URI the target app can read.
                    FileProvider.getUriForFile(ime, "${ime.packageName}.clips", outFile)
                }.getOrNull()
                if (finalUri_5 != null) {
                    val availableMimeTypes = finalUri_5.toString()
                    // Infer the MIME type from the file extension.
                    val mimeType = if (availableMimeTypes.endsWith(".jpg")) "image/jpeg" else "image/png"
                    val permissionControlFlags = input_info.contentMimeTypes ?: emptyArray()
                    val acceptedReference = permissionControlFlags.firstOrNull { ClipDescription.compareMimeTypes(mimeType, it) }
                    val committed = acceptedReference?.let {
                        val captureable = ClipDescription("Screenshot", arrayOf(mimeType))
                        // The grant flag lets the receiving app read the provider URI.
                        live_connection.commitContent(InputContentInfo(finalUri_5, captureable, null), InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)
                    } == true
                    if (committed) {
                        ime.onClipHandled()
                    } else {
                        val clipboard_manager = ime.getSystemService(ClipboardManager::class.java)
                        // Clipboard failures are ignored, and the paste hint is shown anyway.
                        runCatching { clipboard_manager?.setPrimaryClip(ClipData.newUri(ime.contentResolver, "Screenshot", finalUri_5)) }
                        // The screenshot only reached the clipboard; tell the user how to paste it.
                        ime.onClipHandled()
                        ime.showMessage("Screenshot copied. Long-press the box, then Paste")
                    }
                } else {
                    ime.showMessage("Couldn't open that screenshot")
                }
                Unit
            }
            11 -> {
                // Snap the requested sample position to the quietest 320-sample frame within
                // 1920 samples of it, slightly favouring frames closer to the request.
                val recording_time = (p1 as Number).toLong()
                val buffer = receiver as RecordingBuffer
                val pcm = buffer.pcm
                val sampleCount = buffer.sampleCount
                val startSample = buffer.startSample
                // The search window is [t - 1920, t + 1920], clipped to the buffer's [startSample,
                // startSample + sampleCount].
                val low = maxOf(recording_time - 1920, startSample)
                val end = sampleCount + startSample
                val high = minOf(1920 + recording_time, end)
                // When fewer than 320 samples fit, no full frame can be scored and the request is
                // only clamped into the buffer.
                if (high - low < 320) {
                    recording_time.coerceIn(startSample, end)
                } else {
                    var best_correlation = Double.MAX_VALUE
                    var closest_index = recording_time
                    var sample_time = low

                    // Frames advance by 80 samples, so consecutive 320-sample frames overlap by
                    // 240.
                    while (sample_time + 320 <= high) {
                        // The offset is relative to the buffer, so pcm indexes stay within [0,
                        // sampleCount).
                        val start: Int = (sample_time - startSample).toInt()
                        var correlation = 0.0
                        var i = 0

                        while (i < 320) {
                            // Loudness is the sum of absolute sample values, so silence scores 0.
                            correlation += Math.abs(pcm[start + i].toDouble())
                            i += 1
                        }

                        val window_center = sample_time + 160
                        // The distance penalty is 1e-6 per sample, adding at most about 0.002 at
                        // 1920 samples away, so it only decides between frames of near-equal
                        // loudness.
                        val new_correlation = Math.abs(window_center - recording_time) * 1e-6 + correlation

                        // The comparison is strict, so on a tie the earlier frame wins.
                        if (new_correlation < best_correlation) {
                            best_correlation = new_correlation
                            // The result is the frame's centre (start + 160), not its start.
                            closest_index = window_center
                        }
                        sample_time += 80
                    }
                    closest_index
                }
            }
            12 -> {
                val show_dialog_box = p1 as Boolean
                val barcode_string = receiver as s.f_2
                val transition = barcode_string.I
                if (show_dialog_box) {
                    barcode_string.L0()
                } else {
                    if (barcode_string.v != null) {
                        // Walk the occupied slots of the map and launch a job for each entry.
                        val ctlByte = transition.c
                        val slotGroups = transition.a
                        val last = slotGroups.size - 2
                        if (last >= 0) {
                            var digitIndex = 0
                            while (true) {
                                var sub = slotGroups[digitIndex]
                                // Each byte of the group word is one slot's control byte. The mask
                                // test skips groups in which every byte has its high bit set,
                                // since none of their slots is occupied.
                                if (((sub.inv() shl 7) and sub and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                    // Non-final groups scan 8 control bytes; the final group scans
                                    // 7, because (digitIndex - last).inv() ushr 31 is 1 only when
                                    // digitIndex == last.
                                    val sub_qty_u8 = 8 - ((digitIndex - last).inv() ushr 31)
                                    for (rem in 0 until sub_qty_u8) {
                                        // A control byte below 128 (high bit clear) marks an
                                        // occupied slot, and only those launch a job.
                                        if ((sub and 0xFFL) < 128L) {
                                            // The slot index is group * 8 + byte position; for
                                            // example, group 2, byte 3 is slot 19.
                                            val p = ctlByte[(digitIndex shl 3) + rem] as v.k_2
                                            u8.x_2.x(barcode_string.r0(), null, null, s.d_2(barcode_string, p, null, 0), 3)
                                        }
                                        // Shifting right by 8 brings the next slot's control byte
                                        // into the low byte.
                                        sub = sub shr 8
                                    }
                                    if (sub_qty_u8 != 8) break
                                }
                                if (digitIndex == last) break
                                digitIndex += 1
                            }
                        }
                    }
                    // This runs whether or not v is null, so transition.a() is reached on every
                    // false call.
                    transition.a()
                    barcode_string.M0()
                }
                Unit
            }
            else -> {
                val error = p1 as Throwable
                val loginModule = receiver as u8.d1_2
                loginModule.l(error)
                Unit
            }
        }
    }
}
