/*
 * Dispatches many unrelated callbacks through one function object: id picks the branch, and the
 * receiver given to the base class is cast to what that branch needs. The receiver can be a text
 * node, a view model, the keyboard service, a recording buffer or a job. Branch 0 turns a key
 * event into a typed character or a key command run on a prepared selection. Branches 9 and 10
 * insert dictated text or a screenshot through the current input connection, and branch 11 snaps a
 * sample position to a quiet frame. Each branch returns its own kind of result, often Unit.
 */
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
                val preparedSelectionState = node.f
                // Only down events whose unicodeChar is not an ISO control character count as
                // typed; keys with no character report 0, which is a control character, so they go
                // to the key-command path instead.
                fun isTerminalKeyDown(event: KeyEvent): Boolean =
                    event.action == KeyEvent.ACTION_DOWN && !Character.isISOControl(event.unicodeChar)
                val editable = node.d
                val typedCommand: v2.a_2? = if (!isTerminalKeyDown(keyEvent)) {
                    null
                } else {
                    val deadKeyState = node.i
                    // A combining (dead) key is stashed and composed with the next keystroke;
                    // if the pair doesn't compose, the plain character is used.
                    val codePoint: Int? = run {
                        val raw = keyEvent.unicodeChar
                        if ((raw and KeyCharacterMap.COMBINING_ACCENT) != 0) {
                            // The dead key is stored in node.i with its accent flag stripped and
                            // yields no code point, so typedCommand stays null and this event
                            // falls through to the command check below.
                            deadKeyState.a = raw and KeyCharacterMap.COMBINING_ACCENT_MASK
                            null
                        } else {
                            val composeWith = deadKeyState.a
                            if (composeWith != null) {
                                deadKeyState.a = null
                                val produced = KeyCharacterMap.getDeadChar(composeWith, raw)
                                val produced1 = if (produced == 0) null else produced
                                produced1 ?: raw
                            } else {
                                raw
                            }
                        }
                    }
                    codePoint?.let { v2.a_2(StringBuilder().appendCodePoint(it).toString(), 1) }
                }
                // A typed character is applied only to editable fields; in read-only ones the
                // branch returns false, so the event is not consumed.
                if (typedCommand != null) {
                    if (editable) {
                        node.a(u5.a_2.l(typedCommand))
                        preparedSelectionState.a = null
                        true
                    } else {
                        false
                    }
                } else if (x1.c_2.d0(keyEvent) == 2) {
                    // node.j maps the event to a key command or to null, and null leaves the event
                    // unconsumed.
                    val keyCommand = node.j.a(keyEvent)
                    // A command with its f flag set runs only in editable fields; commands without
                    // it also run in read-only ones.
                    if (keyCommand != null && (!keyCommand.f || editable)) {
                        val consumed = kotlin.jvm.internal.s_2()
                        // consumed starts true and is handed to c.d_2 with the command; whatever f
                        // holds after the command runs is what this branch returns.
                        consumed.f = true
                        val command = c.d_2(keyCommand, node, consumed, 5)
                        val currentValue = node.c
                        val preparedSelection = o0.k1_2(currentValue, node.g, node.a.d(), preparedSelectionState)
                        command.invoke(preparedSelection)
                        val selectionUnchanged = q2.l0_2.b(preparedSelection.f, currentValue.b)
                        val newText = preparedSelection.g
                        // node.k is called only when the selection or the text actually changed,
                        // so a command that leaves both alone produces no update.
                        if (!selectionUnchanged || newText != currentValue.a) {
                            node.k.invoke(v2.y_2.a(currentValue, newText, preparedSelection.f, 4))
                        }
                        // This flag is set after every command that ran, even one that changed
                        // nothing.
                        node.h?.e = true
                        consumed.f
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            1, 2 -> {
                // Ids 1 and 2 only cast their argument and receiver, so a wrong type throws
                // ClassCastException; nothing else happens.
                p1 as Boolean
                receiver as TextViewModel
                Unit
            }
            3 -> {
                (receiver as TextViewModel).updateText(p1 as String)
                Unit
            }
            // Unlike ids 3 and 6, which call updateText directly, these ids launch a TextUpdateJob
            // on a scope obtained from the view model.
            4, 5 -> {
                val text = p1 as String
                val vm = receiver as TextViewModel
                val scope = androidx.lifecycle.v0_2.i(vm)
                u8.x_2.x(scope, b9.d_2.h, null, TextUpdateJob(vm, text, null, 0), 2)
                Unit
            }
            6 -> {
                (receiver as TextViewModel).updateText(p1 as String)
                Unit
            }
            7 -> {
                val position = (p1 as n1.b_2).a_3
                val node = receiver as j0.f_2
                val provider = f2.g_2.i(node, k0.g_2.a) as k0.f_2?
                if (provider != null) {
                    // Reached only when a k0.f_2 provider was found for the node; otherwise the
                    // branch does nothing.
                    val secondary = j0.e_2(node, position)
                    u8.x_2.x(node.r0(), null, null, b0.f_2(node, provider, secondary, null, 4), 3)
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
                val text = p1 as String
                val ime = receiver as FluentKeyboardService
                // inputStarted is checked before the connection, so a closed text box reports that
                // reason even if a connection object still exists.
                if (!ime.inputStarted) {
                    InsertFailure("the text box closed")
                } else {
                    val ic = ime.currentInputConnection
                    if (ic == null) {
                        InsertFailure("the keyboard is closed")
                    } else {
                        // Insert the spoken words as text at the cursor.
                        val before = ic.getTextBeforeCursor(1, 0)?.toString().orEmpty()
                        // At most one character on each side of the cursor is read: with the
                        // cursor between a and b, fence is ab and cutAt is 1, and in an empty
                        // field both are empty and cutAt is 0.
                        val after = ic.getTextAfterCursor(1, 0)?.toString().orEmpty()
                        val fence = before + after
                        val cutAt = before.length
                        val textToInsert = VoiceAccessibilityService.prepareInsertion(cutAt, before.length, fence, text)
                        when {
                            // An empty result from prepareInsertion counts as a failure, and
                            // commitText is never called.
                            textToInsert.isEmpty() -> InsertFailure("empty transcription")
                            ic.commitText(textToInsert, 1) -> {
                                ime.onTextCommitted()
                                // Any earlier pendingEdit is dropped on each successful commit, so
                                // only the insertion just made can be tracked.
                                ime.pendingEdit = null
                                // Seed the pending edit from the just-inserted text when it can be
                                // found right before the cursor.
                                if (ime.settings.correctionsEnabled && ime.suggestionsEnabled && !ime.noPersonalizedLearning) {
                                    val snapshot = ime.readExtractedText()
                                    if (snapshot != null) {
                                        val capturedText = snapshot.text.toString()
                                        val cursorPos = snapshot.selectionStart
                                        // With the cursor at 12 after inserting hello, start is 7
                                        // and substring(7, 12) must equal hello. A negative start
                                        // or a cursor past the text end skips the seed, which also
                                        // keeps substring in bounds.
                                        val start = cursorPos - textToInsert.length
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
                // With no connection or no editor info, invoke returns Unit at once and shows no
                // message.
                val ic = ime.currentInputConnection ?: return Unit
                val info = ime.currentInputEditorInfo ?: return Unit
                val uri = clip.uri
                val label = clip.displayName
                // Any exception while exporting the file or building the URI makes contentUri
                // null, which leads to the could-not-open message.
                val contentUri = runCatching {
                    val local_filename_3 = ime.cacheDir
                    // The clips folder under cacheDir is created if missing, and every call
                    // deletes files in it last modified more than one hour ago.
                    val dir = File(local_filename_3, "clips").apply { mkdirs() }
                    // Evict stale exports.
                    dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > java.util.concurrent.TimeUnit.HOURS.toMillis(1) }
                        ?.forEach { it.delete() }
                    // Names ending in .jpg or .jpeg, in any letter case, give jpg; every other
                    // name gives png.
                    val ext = if (label.endsWith(".jpg", ignoreCase = true) || label.endsWith(".jpeg", ignoreCase = true)) "jpg" else "png"
                    // Only letters and digits of the URI's last segment are kept, so capturedAt 42
                    // and segment img-7 give screenshot_42_img7.png; an existing file with that
                    // name is reused without copying.
                    val safeId = "screenshot_${clip.capturedAt}_${uri.lastPathSegment.orEmpty().filter { it.isLetterOrDigit() }}.$ext"
                    val outFile = File(dir, safeId)
                    if (!outFile.exists()) ime.contentResolver.openInputStream(uri)?.use { input -> outFile.outputStream().use { output -> input.copyTo(output) } }
                    // A content:// URI the target app can read.
                    FileProvider.getUriForFile(ime, "${ime.packageName}.clips", outFile)
                }.getOrNull()
                if (contentUri != null) {
                    val uriText = contentUri.toString()
                    // Infer the MIME type from the file extension.
                    val mimeType = if (uriText.endsWith(".jpg")) "image/jpeg" else "image/png"
                    val acceptedTypes = info.contentMimeTypes ?: emptyArray()
                    // The first type the editor accepts that matches is used; a null or empty list
                    // means there is no match.
                    val matchingType = acceptedTypes.firstOrNull { ClipDescription.compareMimeTypes(mimeType, it) }
                    // With no matching type the let yields null, and == true turns that into
                    // false, which sends the image to the clipboard.
                    val committed = matchingType?.let {
                        val description = ClipDescription("Screenshot", arrayOf(mimeType))
                        ic.commitContent(InputContentInfo(contentUri, description, null), InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)
                    } == true
                    if (committed) {
                        ime.onClipHandled()
                    } else {
                        val clipboard = ime.getSystemService(ClipboardManager::class.java)
                        // runCatching keeps a clipboard error from escaping, and the message below
                        // is shown in either case.
                        runCatching { clipboard?.setPrimaryClip(ClipData.newUri(ime.contentResolver, "Screenshot", contentUri)) }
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
                val requested = (p1 as Number).toLong()
                val buffer = receiver as RecordingBuffer
                val pcm = buffer.pcm
                val sampleCount = buffer.sampleCount
                val startSample = buffer.startSample
                // The search window is clamped to the buffer: requested 5000 with startSample 0
                // and sampleCount 10000 gives low 3080 and high 6920.
                val low = maxOf(requested - 1920, startSample)
                val end = sampleCount + startSample
                val high = minOf(1920 + requested, end)
                if (high - low < 320) {
                    // A window shorter than one frame skips the search and returns requested
                    // clamped to the range from startSample to end.
                    requested.coerceIn(startSample, end)
                } else {
                    var bestScore = Double.MAX_VALUE
                    var bestCenter = requested
                    var frameStart = low

                    while (frameStart + 320 <= high) {
                        // Frame positions are absolute sample numbers; subtracting startSample
                        // turns them into indexes into pcm.
                        val start: Int = (frameStart - startSample).toInt()
                        var loudness = 0.0
                        var i = 0

                        while (i < 320) {
                            loudness += Math.abs(pcm[start + i].toDouble())
                            i += 1
                        }

                        val frameCenter = frameStart + 160
                        // The distance term costs 1e-6 per sample, so even 1920 samples adds only
                        // 0.00192 and mainly decides between frames of nearly equal loudness.
                        val score = Math.abs(frameCenter - requested) * 1e-6 + loudness

                        // The strict comparison keeps the earliest frame on an exact tie, and the
                        // first frame always replaces the starting MAX_VALUE score.
                        if (score < bestScore) {
                            bestScore = score
                            bestCenter = frameCenter
                        }
                        // Frames advance by 80 samples, so neighbouring 320-sample frames overlap
                        // by 240.
                        frameStart += 80
                    }
                    bestCenter
                }
            }
            12 -> {
                val isFocused = p1 as Boolean
                val clickable = receiver as s.f_2
                val keyPresses = clickable.I
                if (isFocused) {
                    clickable.L0()
                } else {
                    if (clickable.v != null) {
                        // Walk the occupied slots of the map and launch a job for each entry.
                        val values = keyPresses.c
                        val metadata = keyPresses.a
                        val last = metadata.size - 2
                        if (last >= 0) {
                            var groupIndex = 0
                            while (true) {
                                var group = metadata[groupIndex]
                                // A group is skipped only when every one of its control bytes has
                                // bit 7 set and bit 6 clear; any other byte causes it to be
                                // scanned.
                                if (((group.inv() shl 7) and group and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                    // Non-final groups scan 8 control bytes; the final group scans
                                    // 7, because (groupIndex - last).inv() ushr 31 is 1 only when
                                    // groupIndex == last.
                                    val slotCount = 8 - ((groupIndex - last).inv() ushr 31)
                                    for (rem in 0 until slotCount) {
                                        // A control byte below 128, with its top bit clear, marks
                                        // an occupied slot whose value is at groupIndex * 8 + rem.
                                        if ((group and 0xFFL) < 128L) {
                                            val press = values[(groupIndex shl 3) + rem] as v.k_2
                                            u8.x_2.x(clickable.r0(), null, null, s.d_2(clickable, press, null, 0), 3)
                                        }
                                        // Shifting by 8 moves the next slot's control byte into
                                        // the low bits.
                                        group = group shr 8
                                    }
                                    // A scanned group with fewer than 8 slots is the final one, so
                                    // the walk stops here.
                                    if (slotCount != 8) break
                                }
                                if (groupIndex == last) break
                                groupIndex += 1
                            }
                        }
                    }
                    // This runs whether or not v is null, so keyPresses.a() is reached on every
                    // false call.
                    keyPresses.a()
                    clickable.M0()
                }
                Unit
            }
            else -> {
                // Every id not listed above expects a Throwable and a u8.d1_2 receiver, and passes
                // the error to job.l.
                val error = p1 as Throwable
                val job = receiver as u8.d1_2
                job.l(error)
                Unit
            }
        }
    }
}
