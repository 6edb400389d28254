/*
 * An Android input method that types keys, offers spelling suggestions and auto-correction, and
 * runs offline dictation into the focused field. onCreate builds the speech engine, sends its
 * commits to commitDictation and its state flow to onDictationState. onCreateInputView stacks the
 * keyboard, a hidden emoji/clipboard/history panel and a recording badge in one FrameLayout.
 * onStartInputView re-reads each field's EditorInfo to decide suggestions, auto-correct, layout,
 * enter label, and whether the mic and history are allowed. After a dictation lands, a pendingEdit
 * snapshot is re-checked on selection changes and when input finishes, so a user's rewrite of the
 * dictated span can be learned; all coroutines share one main-thread scope that onDestroy cancels.
 */
package com.pelvora.fluent.keyboard

import android.Manifest
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.auth.SessionManager
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.MainActivity
import app.correction.Change
import app.correction.Item
import app.correction.Items
import dictation.HistoryOff
import dictation.NoDictations
import app.correction.ThemeResolver
import app.emoji.search.ClipboardHistory
import app.emoji.search.DictationPanel
import app.emoji.search.EmojiPanel
import app.emoji.search.EmojiSearchIndexLoader
import app.emoji.search.EmojiSearchView
import app.emoji.search.InsetsPaddingListener
import app.emoji.search.KeyboardFrameLayout
import app.emoji.search.KeyboardStyle
import app.emoji.search.KeyboardView
import app.emoji.search.LayoutMode
import app.emoji.search.NavBarInsetsListener
import app.emoji.search.Screenshot
import ime.PendingEdit
import app.emoji.search.ShiftState
import app.emoji.search.SpellCorrector
import ime.StopDictationReceiver
import app.emoji.search.SuggestionResult
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.fluent.store.AppSettings
import app.bubble.RecordingState
import app.bubble.RecordingView
import app.insert.InsertFailure
import app.insert.InsertResult
import app.insert.InsertSuccess
import app.speech.DictationFailed
import app.speech.IdleState
import app.speech.Listening
import app.speech.NeedsPaste
import app.speech.PausedState
import app.speech.Success
import app.speech.TranscribeEvent
import com.pelvora.fluent.accessibility.VoiceAccessibilityService
import app.speech.OfflineSpeechEngine
import ui.SystemTheme

class FluentKeyboardService : InputMethodService() {

    companion object {
        /**
         * Matches the run of letters and apostrophes that ends the text, e.g. "it's" in "so it's";
         * wordBeforeCursor then strips any leading apostrophes.
         */
        private val WORD_PATTERN = Regex("[\\p{L}']+$")

        /** Whether the input target is a password field — dictation is refused there. */
        fun isPasswordInput(info: EditorInfo?): Boolean {
            if (info == null) return false
            // Class and variation are masked apart because variation bits only mean something
            // within their class: the number-password variation has the same bits as the text URI
            // variation, so the class test keeps URL fields from counting as passwords.
            val cls = info.inputType and InputType.TYPE_MASK_CLASS
            val variation = info.inputType and InputType.TYPE_MASK_VARIATION
            return (cls == InputType.TYPE_CLASS_TEXT && (
                variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
                (cls == InputType.TYPE_CLASS_NUMBER &&
                    variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        }

        // Match the emoji / clipboard panel to the keyboard's height.
        fun syncPanelHeight(panel: KeyboardFrameLayout, keyboard: KeyboardView) {
            val lp = panel.layoutParams
            // Before the first layout pass height is still 0, so the measured height stands in;
            // when both are 0 the panel is left alone.
            val target = if (keyboard.height > 0) keyboard.height else keyboard.measuredHeight
            // Layout params are only reassigned on a real change, which avoids a relayout request
            // on every opening.
            if (target > 0 && lp.height != target) {
                lp.height = target
                panel.layoutParams = lp
            }
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs a
     * launch at once when already on the main thread instead of posting it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Assigned in onCreate, so every method that reads it depends on onCreate having run.
     */
    internal lateinit var engine: OfflineSpeechEngine
    /**
     * Replaced by each emission of the settings flow collected in onCreate; defaults hold until
     * the first one arrives.
     */
    internal var settings = AppSettings()
    private var rootView: FrameLayout? = null
    internal var keyboardView: KeyboardView? = null
    private var recordingView: RecordingView? = null
    private var stopReceiver: StopDictationReceiver? = null
    /**
     * Wall-clock start of the current turn, the fallback for the duration in recordDictation.
     */
    private var recordStartMillis = 0L

    /**
     * Written by the background thread started in onCreateInputView and read on the main thread,
     * hence Volatile; while it is null, suggestions and auto-correct do nothing.
     */
    @Volatile private var suggester: SpellCorrector? = null
    /**
     * Recomputed from the field's input type in onStartInputView.
     */
    internal var suggestionsEnabled = true
    private var autoCorrectEnabled = true
    internal var historyEnabled = true

    // Set when the editor asks for no personalized learning.
    internal var noPersonalizedLearning = false

    // Whether the word behind the cursor is offered for suggestions.
    internal var composing = false

    // The emoji / clipboard panel container.
    internal var panelContainer: KeyboardFrameLayout? = null
    internal var emojiSearchView: EmojiSearchView? = null
    internal var currentQuery = ""
    internal var clipboardWatcher: ClipboardHistory? = null
    /**
     * The corrector result behind the suggestions currently shown; null whenever the strip is
     * empty.
     */
    internal var lastResult: SuggestionResult? = null

    // The last auto-correction as (typed, corrected).
    internal var lastCorrection: Pair<String, String>? = null
    private var toastJob: Job? = null

    // The token being composed (the word immediately behind the cursor).
    internal var composingText = ""

    // The app/field currently receiving keystrokes, kept alongside each recorded dictation.
    private var targetPackage: String? = null

    /**
     * Ticks the badge's elapsed time; cancelled when a turn starts or the engine returns to idle.
     */
    private var timerJob: Job? = null
    // Uptime of the last shift tap (double tap locks) and of the last space (double space types ". ").
    internal var lastShiftTapAt = 0L
    internal var lastSpaceTapAt = 0L

    // Set while focused in an EditText; cleared when input finishes.
    internal var inputStarted = false

    // Pending learn-from-fix window: the dictated text and where it landed, re-read
    // later to capture the user's correction. Null when nothing is pending.
    internal var pendingEdit: PendingEdit? = null
    /**
     * The re-check launched from onUpdateSelection; checkPendingEdit cancels it so at most one
     * runs.
     */
    private var selectionJob: Job? = null

    /**
     * Swaps the word behind the cursor for the corrector's auto-correct choice: for a typed "teh"
     * corrected to "the", three chars are deleted and "the" is committed, and the pair is kept as
     * lastCorrection. It returns quietly when auto-correct is off, there is no connection or word,
     * or the corrector has not loaded yet.
     */
    fun applyCorrection() {
        if (!autoCorrectEnabled) return
        val ic = currentInputConnection ?: return
        val word = wordBeforeCursor()
        if (word.isEmpty()) return
        val corrector = suggester ?: return
        val corrected = corrector.correct(word).autocorrect
        if (corrected != null && corrected != word) {
            ic.deleteSurroundingText(word.length, 0)
            ic.commitText(corrected, 1)
            lastCorrection = Pair(word, corrected)
        }
    }

    /**
     * Diffs the field against the snapshot taken in commitDictation to find what replaced the
     * dictated span; with finish false an unmatched state keeps the window open, with finish true
     * it is closed either way.
     */
    fun checkPendingEdit(finish: Boolean) {
        val pending = pendingEdit ?: return
        selectionJob?.cancel()
        // The window lapses after 300 000 ms (five minutes) or as soon as learning from edits is
        // switched off.
        if (!settings.learnFromEdits || System.currentTimeMillis() - pending.createdAt > 300_000L) {
            pendingEdit = null
            return
        }
        // Null when the editor cannot give the full text from offset 0, which ends the attempt for
        // now.
        val current = extractText()?.text?.toString()
        val edit: Change? = run {
            if (current == null) return@run null
            val original = pending.text
            val start = pending.start
            val end = pending.end
            // The span must be non-empty and inside the snapshot, and the field must have changed
            // since.
            if (start < 0 || end > original.length || start >= end || original == current) return@run null
            val prefix = original.substring(0, start)
            val suffix = original.substring(end)
            if (!current.startsWith(prefix)) return@run null
            // The length test stops prefix and suffix from overlapping in a field that has shrunk.
            if (current.length < suffix.length + prefix.length || !current.endsWith(suffix)) return@run null
            val dictated = original.substring(start, end)
            val replaced = current.substring(prefix.length, current.length - suffix.length)
            // A blank replacement (the span was deleted) or an unchanged one teaches nothing.
            if (!replaced.isBlank() && replaced != dictated) Change(dictated, replaced) else null
        }
        if (edit != null) {
            // Cleared before learning starts, so the same edit is never learned twice.
            pendingEdit = null
            val app = application as VoiceApp
            // Known vocabulary plus learned word terms are handed to the learner alongside the
            // change.
            val words = settings.vocabulary + settings.learnedWords.wordTerms()
            scope.launch { app.learnCorrection(edit, this@FluentKeyboardService, words) }
            return
        }
        if (finish) {
            pendingEdit = null
        }
    }

    /**
     * Hides the shared panel host and drops its content, so the next opening builds a fresh panel.
     */
    fun closePanel() {
        panelContainer?.let {
            it.visibility = View.GONE
            it.removeAllViews()
        }
    }

    /**
     * Deletes the selection if there is one, otherwise one character, or one emoji stored as a
     * surrogate pair, before the cursor.
     */
    fun deleteBackward() {
        val ic = currentInputConnection ?: return
        val selected = ic.getSelectedText(0)
        if (!selected.isNullOrEmpty()) {
            // Committing empty text replaces the selection, deleting it.
            ic.commitText("", 1)
            return
        }
        // Two chars are read so a surrogate pair can be spotted: with "a😀" behind the cursor both
        // chars are the emoji's halves and 2 are deleted.
        val before = ic.getTextBeforeCursor(2, 0)
        if (!before.isNullOrEmpty()) {
            // Remove a whole surrogate pair so an emoji is not split.
            val count = if (before.length == 2 && Character.isSurrogatePair(before[0], before[1])) 2 else 1
            ic.deleteSurroundingText(count, 0)
            return
        }
        // When the editor reports no text before the cursor, a raw DEL key press and release is
        // sent so the app can handle the key itself.
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Takes the search overlay off the root and resets the query, whether or not one was open.
     */
    fun clearEmojiSearch() {
        val search = emojiSearchView
        if (search != null) {
            rootView?.removeView(search)
        }
        emojiSearchView = null
        currentQuery = ""
    }

    /**
     * The badge shows processing only if a recording is actually running; otherwise this does
     * nothing.
     */
    fun finishDictation() {
        if (engine.recording.get()) {
            recordingView?.setState(RecordingState.PROCESSING, "")
            engine.stop()
        }
    }

    fun togglePause() {
        engine.togglePause()
    }

    /**
     * Inserts dictated text at the cursor, spaced against its neighbours, and opens the
     * learn-from-fix window on it.
     */
    fun commitDictation(text: String): InsertResult {
        if (!inputStarted) return InsertFailure("the text box closed")
        val ic = currentInputConnection ?: return InsertFailure("the keyboard is closed")
        // Only one char on each side is read; prepareInsertion receives the cursor at
        // before.length within before + after, e.g. before "o" and after "x" give cursor 1 in
        // "ox".
        val before = ic.getTextBeforeCursor(1, 0)?.toString().orEmpty()
        val after = ic.getTextAfterCursor(1, 0)?.toString().orEmpty()
        val textToInsert = VoiceAccessibilityService.prepareInsertion(before.length, before.length, before + after, text)
        // An empty result after preparation means there is nothing to insert.
        if (textToInsert.isEmpty()) return InsertFailure("empty transcription")
        // A false return means the field rejected it.
        if (!ic.commitText(textToInsert, 1)) return InsertFailure("the field did not accept the text")
        // Dictated words are not offered for suggestions until typing resumes.
        composing = false
        lastCorrection = null
        updateAutoShift()
        // The old pending edit is cleared first, so a stale one never outlives a new insertion.
        pendingEdit = null
        // A snapshot is taken only if corrections are on, the field allows suggestions, and the
        // editor permits personalized learning.
        if (settings.correctionsEnabled && suggestionsEnabled && !noPersonalizedLearning) {
            val snapshot = extractText()
            if (snapshot != null) {
                val capturedText = snapshot.text.toString()
                val cursorPos = snapshot.selectionStart
                // After commitText with cursor position 1 the cursor sits just past the inserted
                // text, so a cursor at 20 after inserting 8 chars gives the span 12..20.
                val start = cursorPos - textToInsert.length
                // The span is kept only if the snapshot really holds the inserted text there;
                // otherwise no window opens.
                if (start >= 0 && cursorPos <= capturedText.length &&
                    capturedText.substring(start, cursorPos) == textToInsert
                ) {
                    pendingEdit = PendingEdit(start, cursorPos, System.currentTimeMillis(), capturedText)
                }
            }
        }
        // Success carries the transcription as received, not the spaced text that was inserted.
        return InsertSuccess(text)
    }

    /**
     * Mirrors the engine on the badge; a finished turn is recorded, the notification goes with
     * the turn, and an error or paste notice takes the badge's place for a moment.
     */
    fun onDictationState(state: TranscribeEvent) {
        when (state) {
            is Listening -> {
                recordingView?.setState(RecordingState.RECORDING, state.interim)
                recordingView?.setLevel(state.level)
                recordingView?.elapsed = state.elapsedMs
            }
            is PausedState -> {
                recordingView?.setState(RecordingState.PAUSED, "")
                recordingView?.elapsed = state.elapsedMs
            }
            is Success -> {
                // The turn is recorded before the state is set to idle; that idle emission then
                // runs the IdleState branch, which hides the badge and stops the foreground
                // service.
                recordDictation(state.text)
                state.notice?.let(::showToast)
                engine.mutableState.value = IdleState.INSTANCE
            }
            is NeedsPaste -> noticeThenIdle(state, "Copied (${state.reason}). Long-press the box, then Paste")
            is DictationFailed -> noticeThenIdle(state, state.error.message)
            is IdleState -> {
                // Stopping the timer first keeps it from writing to a hidden badge.
                timerJob?.cancel()
                hideRecordingView()
                runCatching { stopService(Intent(this, KeyboardRecordingService::class.java)) }
            }
        }
    }

    /** The badge hides for the notice, which stays a moment; then the engine goes idle, unless another turn has begun by then. */
    private fun noticeThenIdle(state: TranscribeEvent, notice: String) {
        runCatching { stopService(Intent(this, KeyboardRecordingService::class.java)) }
        hideRecordingView()
        showToast(notice)
        scope.launch {
            delay(1_500L)
            engine.mutableState.compareAndSet(state, IdleState.INSTANCE)
        }
    }

    /**
     * Gives the strip back to suggestions and refills them for the current cursor.
     */
    fun hideRecordingView() {
        recordingView?.visibility = View.GONE
        keyboardView?.toolbarHidden = false
        refreshSuggestions()
    }

    fun startElapsedTimer(startedAt: Long) {
        // Any earlier ticker is cancelled so only one loop updates the badge; this one runs until
        // cancelled.
        timerJob?.cancel()
        timerJob = scope.launch {
            while (true) {
                recordingView?.elapsed = System.currentTimeMillis() - startedAt
                delay(1_000L)
            }
        }
    }

    /**
     * One tap starts a turn and a second tap while recording finishes it; the start is refused
     * unless the user is signed in, has accepted the expected terms version, and has granted the
     * microphone.
     */
    fun toggleDictation() {
        val view = keyboardView
        if (view == null || !view.micEnabled) return
        if (engine.recording.get()) {
            finishDictation()
            return
        }
        // The session is loaded from storage before signedIn is read.
        SessionManager.load(this)
        if (settings.termsVersion != "2026-09-24" || !SessionManager.signedIn.value) {
            showToast("Open Fluent and sign in first")
            openApp()
            return
        }
        SessionManager.refresh()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showToast("Allow the microphone in Fluent first")
            openApp()
            return
        }
        // Any open learn-from-fix window is closed before a new turn begins.
        checkPendingEdit(true)
        recordStartMillis = System.currentTimeMillis()
        timerJob?.cancel()
        // The toolbar and suggestions give way to the badge before the engine starts, so the badge
        // shows at once.
        keyboardView?.toolbarHidden = true
        keyboardView?.suggestions = emptyList()
        recordingView?.setState(RecordingState.RECORDING, "")
        recordingView?.elapsed = 0L
        recordingView?.visibility = View.VISIBLE
        // The foreground service gets the start time so its notification can count from the same
        // moment.
        if (engine.start(settings, targetPackage)) {
            val startedAt = recordStartMillis
            // A failure to start the service is swallowed; the turn itself goes on.
            runCatching {
                startForegroundService(
                    Intent(this, KeyboardRecordingService::class.java).putExtra("started_at", startedAt),
                )
            }
            return
        }
        // If start failed and the engine stayed idle, nothing else will hide the badge; any other
        // state is left for onDictationState to handle.
        if (engine.state.value is IdleState) {
            hideRecordingView()
        }
    }

    fun openApp() {
        // Named by class name: the manifest's launcher activity.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Returns the field's text only when the editor gives it from offset 0, so selection offsets
     * in it are absolute positions in the field, as commitDictation and checkPendingEdit assume.
     */
    fun extractText(): ExtractedText? {
        val ic = currentInputConnection ?: return null
        val request = ExtractedTextRequest()
        // Only a size hint; the editor may return more or less.
        request.hintMaxChars = 4000
        val extracted = runCatching { ic.getExtractedText(request, 0) }.getOrNull() ?: return null
        return if (extracted.text != null && extracted.startOffset == 0) extracted else null
    }

    fun recordDictation(text: String) {
        val app = application as VoiceApp
        val now = System.currentTimeMillis()
        val recorded = engine.recordedDurationMs
        // The engine's measured duration wins when positive; otherwise wall-clock time since the
        // start, e.g. 0 recorded and a start 4 200 ms ago gives 4 200.
        val durationMs = (if (recorded <= 0L) null else recorded) ?: (now - recordStartMillis)
        scope.launch { app.dataRepository().recordUsage(text, durationMs, now) }
        // Usage is recorded for every turn; history only when saving is on.
        if (!settings.saveHistory) return
        val pkg = targetPackage
        // A package whose label cannot be read is stored with an empty label.
        val appLabel = if (pkg != null) {
            runCatching {
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
            }.getOrNull() ?: ""
        } else {
            ""
        }
        scope.launch {
            app.dataRepository().addHistory(now, text, appLabel, durationMs, this@FluentKeyboardService)
        }
    }

    fun setEmojiQuery(query: String) {
        // The query is capped at 40 chars before it is stored or shown.
        val trimmed = query.take(40)
        currentQuery = trimmed
        emojiSearchView?.setQuery(trimmed)
    }

    fun showPanel() {
        val panel = panelContainer ?: return
        val view = keyboardView ?: return
        // The host is shared with the history panel, so earlier content is cleared first.
        panel.removeAllViews()
        panel.addView(
            EmojiPanel(
                this,
                view.style,
                view.stripHeight,
                ::closePanel,
                { emoji: String -> currentInputConnection?.commitText(emoji, 1) },
                ::deleteBackward,
                ::startEmojiSearch,
            ),
        )
        // Sized to the keyboard so opening the panel does not change the input view's height.
        syncPanelHeight(panel, view)
        panel.visibility = View.VISIBLE
    }

    fun startEmojiSearch() {
        val root = rootView ?: return
        val view = keyboardView ?: return
        closePanel()
        currentQuery = ""
        // Its first callback leaves search and returns to the emoji panel; its second handles a
        // picked emoji.
        val search = EmojiSearchView(
            this,
            view.style,
            {
                clearEmojiSearch()
                showPanel()
            },
            { emoji: String ->
                // A picked emoji is committed and kept as recent; the search stays open.
                currentInputConnection?.commitText(emoji, 1)
                EmojiSearchIndexLoader.addRecent(this, emoji)
                composing = false
                lastCorrection = null
            },
        )
        // Covers the strip and the number row; the letter rows below type the query.
        root.addView(search, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, view.searchCoverHeight, Gravity.TOP))
        emojiSearchView = search
    }

    /**
     * Used by the history panel: inserts the chosen dictation, closes the panel, and refreshes
     * shift and suggestions for the new cursor.
     */
    fun pasteText(text: String) {
        currentInputConnection?.commitText(text, 1)
        composing = false
        closePanel()
        updateAutoShift()
        refreshSuggestions()
    }

    fun openAppPanel() = openApp()

    fun pasteScreenshot(clip: Screenshot) {
        val ic = currentInputConnection ?: return
        val info = currentInputEditorInfo ?: return
        val uri = runCatching {
            // Exports go to a clips folder in the cache directory, created if missing.
            val dir = File(cacheDir, "clips").apply { mkdirs() }
            // Evict stale exports.
            dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > TimeUnit.HOURS.toMillis(1) }
                ?.forEach { it.delete() }
            val ext = if (clip.name.endsWith(".jpg", ignoreCase = true) || clip.name.endsWith(".jpeg", ignoreCase = true)) "jpg" else "png"
            // The same clip maps to the same file and is copied once.
            val outFile = File(dir, "screenshot_${clip.takenAt}_${clip.uri.lastPathSegment.orEmpty().filter { it.isLetterOrDigit() }}.$ext")
            // The copy only happens when the file is absent; a null stream leaves no file, and
            // getUriForFile then still runs on the missing path.
            if (!outFile.exists()) contentResolver.openInputStream(clip.uri)?.use { input -> outFile.outputStream().use { input.copyTo(it) } }
            // A content:// URI the target app can read.
            FileProvider.getUriForFile(this, "$packageName.clips", outFile)
        }.getOrNull()
        if (uri == null) {
            showToast("Couldn't open that screenshot")
            return
        }
        // The MIME type follows the extension chosen above: jpg for .jpg/.jpeg names, png for
        // everything else.
        val mimeType = if (uri.toString().endsWith(".jpg")) "image/jpeg" else "image/png"
        val accepted = (info.contentMimeTypes ?: emptyArray()).any { ClipDescription.compareMimeTypes(mimeType, it) }
        val committed = accepted && ic.commitContent(
            InputContentInfo(uri, ClipDescription("Screenshot", arrayOf(mimeType)), null),
            InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION,
            null,
        )
        closePanel()
        // When the editor refuses or accepts no images, the URI goes to the clipboard for a manual
        // paste.
        if (!committed) {
            runCatching {
                getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newUri(contentResolver, "Screenshot", uri))
            }
            showToast("Screenshot copied. Long-press the box, then Paste")
        }
    }

    // The recent-dictations panel: the last 10 non-blank dictations, newest first.
    suspend fun showHistoryPanel(app: VoiceApp, host: KeyboardFrameLayout, keyboard: KeyboardView) {
        val content = if (!settings.saveHistory) {
            HistoryOff
        } else {
            // The store reads its file on first use, so it is first reached off the main thread.
            val entries = withContext(Dispatchers.IO) { app.transcriptStore.entries.value }
            // Preview example: a 200-char entry is cut to 140, and if its last space is at 120
            // (past 70) the preview ends there with an ellipsis; with no space past 70 it is cut
            // at 140.
            val items = entries.filter { it.text.isNotBlank() }.sortedByDescending { it.timestampMs }.take(10).map { entry ->
                val text = entry.text.trim()
                // Runs of whitespace collapse to one space; long previews are cut at a word
                // boundary past the middle.
                var preview = text.replace(Regex("\\s+"), " ")
                if (preview.length > 140) {
                    val head = preview.take(140)
                    val cut = head.lastIndexOf(' ').takeIf { it > 70 } ?: head.length
                    preview = head.take(cut).trimEnd() + "\u2026"
                }
                // The flag passed to Item is true for text over 90 chars or with a line break.
                Item(entry.id, text, preview, text.length > 90 || text.contains('\n'), entry.timestampMs)
            }
            if (items.isEmpty()) NoDictations else Items(items)
        }
        // Checked after the read, so a history request from a password field shows nothing.
        if (!historyEnabled) return
        host.removeAllViews()
        host.addView(DictationPanel(this, keyboard.style, keyboard.stripHeight, content, ::closePanel, ::pasteText))
        syncPanelHeight(host, keyboard)
        host.visibility = View.VISIBLE
    }

    override fun onCreate() {
        super.onCreate()
        val app = application as VoiceApp
        // The engine shares this service's scope, so its work ends when the scope is cancelled.
        engine = OfflineSpeechEngine(applicationContext, scope, app.dataRepository())
        // Every dictated commit goes through commitDictation, which decides spacing and the learn
        // window.
        engine.onCommit = ::commitDictation
        app.settingsRepository().settings.onEach { newSettings -> settings = newSettings }.launchIn(scope)
        // Each engine state, including the initial one, drives the badge via onDictationState.
        engine.state.onEach(::onDictationState).launchIn(scope)
        clipboardWatcher = ClipboardHistory(this)
        // Stop / cancel dictation broadcasts.
        val receiver = StopDictationReceiver(this)
        val filter = IntentFilter()
        filter.addAction("com.example.fluent.keyboard.STOP_DICTATION")
        filter.addAction("com.example.fluent.keyboard.CANCEL_DICTATION")
        // Not exported, so only broadcasts from this app reach the receiver.
        registerReceiver(receiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED)
        stopReceiver = receiver
        // Pending data is synced once per service creation.
        scope.launch { app.dataRepository().syncPending() }
    }

    override fun onCreateInputView(): View {
        // Follow the app-wide theme.
        val palette = ThemeResolver.resolveTheme(settings.themeId, SystemTheme.isDark(this))
        val style = KeyboardStyle.forTheme(this, settings.themeId)
        val view = KeyboardView(this, this)
        view.style = style
        view.hapticsEnabled = settings.hapticsEnabled
        // The recording indicator sits inside the toolbar strip: size it to the strip
        // height and centre it vertically in the strip.
        val indicatorHeight = view.stripHeight - (2 * resources.displayMetrics.density).roundToInt()
        val (badgeWidth, badgeHeight) = RecordingView.sizeFor(this, indicatorHeight)
        val recordingIndicator = RecordingView(this, ::togglePause, ::finishDictation)
        recordingIndicator.palette = palette
        recordingIndicator.visibility = View.GONE
        val root = FrameLayout(this)
        // Match the keyboard theme's surface, not just the keys' padding.
        root.setBackgroundColor(style.colors.background)
        rootView = root
        root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Emoji / clipboard panel, hidden until opened.
        val panel = KeyboardFrameLayout(this)
        panel.visibility = View.GONE
        // The panel covers the keyboard's area and is sized to the keyboard by syncPanelHeight
        // when opened.
        root.addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        panelContainer = panel
        // Centered on the top strip, only for the recording flow (hidden otherwise).
        val topMargin = ((view.stripHeight - badgeHeight) / 2f).roundToInt().coerceAtLeast(0)
        val params = FrameLayout.LayoutParams(badgeWidth, badgeHeight, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        params.topMargin = topMargin
        // Added last so the badge draws above both the keyboard and the panel.
        root.addView(recordingIndicator, params)
        root.setOnApplyWindowInsetsListener(NavBarInsetsListener())
        root.addOnAttachStateChangeListener(InsetsPaddingListener)
        keyboardView = view
        // The corrector loads off the main thread; until it is ready, suggester stays null and
        // suggestions stay empty.
        Thread { suggester = SpellCorrector(this) }.start()
        recordingView = recordingIndicator
        return root
    }

    /**
     * Tears down in order: clipboard listener, receiver, foreground service, any live recording,
     * then the scope the engine was given.
     */
    override fun onDestroy() {
        clipboardWatcher?.let { watcher ->
            watcher.clipboardManager?.removePrimaryClipChangedListener(watcher.listener)
        }
        stopReceiver?.let { runCatching { unregisterReceiver(it) } }
        runCatching { stopService(Intent(this, KeyboardRecordingService::class.java)) }
        if (engine.recording.get()) engine.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onEvaluateInputViewShown(): Boolean {
        // Always true, so the keyboard shows even when a hardware keyboard is attached.
        super.onEvaluateInputViewShown()
        return true
    }

    override fun onFinishInput() {
        // The learn window gets a last look at the field before input ends and inputStarted
        // clears.
        checkPendingEdit(true)
        inputStarted = false
        super.onFinishInput()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        // While a recording runs, the badge stays as it is for the next field.
        if (!engine.recording.get()) hideRecordingView()
        closePanel()
        clearEmojiSearch()
        keyboardView?.suggestions = emptyList()
        super.onFinishInputView(finishingInput)
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // A focused text target exists.
        inputStarted = true
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        targetPackage = info?.packageName
        // Before the input view exists only the target package is recorded.
        val view = keyboardView ?: return
        closePanel()
        // Re-skin on theme changes, so an open keyboard updates without re-entering the app.
        val style = KeyboardStyle.forTheme(this, settings.themeId)
        view.style = style
        rootView?.setBackgroundColor(style.colors.background)
        // The recording badge's colours follow the theme too.
        recordingView?.palette = ThemeResolver.resolveTheme(settings.themeId, SystemTheme.isDark(this))
        // Only ordinary free-text targets get suggestions and auto-correct: skip passwords,
        // email/URL/number/phone fields, and anything that asks for no suggestions.
        suggestionsEnabled = info != null &&
            (info.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT &&
            (info.inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0 &&
            (info.inputType and InputType.TYPE_MASK_VARIATION).let { v ->
                v != InputType.TYPE_TEXT_VARIATION_URI &&
                    v != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS &&
                    v != InputType.TYPE_TEXT_VARIATION_PASSWORD &&
                    v != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD &&
                    v != InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS &&
                    v != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            }
        // Editors that ask for no personalized learning get no learn-from-fix window after
        // dictation.
        noPersonalizedLearning = ((info?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0
        // Auto-correct needs suggestions and is also off for names, postal addresses and filter
        // fields, where suggestions still show.
        autoCorrectEnabled = suggestionsEnabled &&
            ((info?.inputType ?: 0) and InputType.TYPE_MASK_VARIATION).let { v ->
                v != InputType.TYPE_TEXT_VARIATION_PERSON_NAME &&
                    v != InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS &&
                    v != InputType.TYPE_TEXT_VARIATION_FILTER
            }
        lastCorrection = null
        composing = false
        // Start each field on the ready-to-dictate face; suggestions appear once you type.
        view.suggestions = emptyList()
        // Reset to plain letter typing for the new field, regardless of where it last was.
        view.mode = when ((info?.inputType ?: 0) and InputType.TYPE_MASK_CLASS) {
            // Numeric and phone fields open on the symbols layout; every other class opens on
            // letters.
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE -> LayoutMode.SYMBOLS
            else -> LayoutMode.LETTERS
        }
        view.showGlobe = false
        // The app's own action label overrides the generic one; no label when the field
        // asks for no enter action.
        var enterLabel = ""
        if (info != null && (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
            val actionLabel = info.actionLabel
            enterLabel = if (actionLabel != null) {
                actionLabel.toString()
            } else {
                when (info.imeOptions and EditorInfo.IME_MASK_ACTION) {
                    EditorInfo.IME_ACTION_GO -> "Go"
                    EditorInfo.IME_ACTION_SEARCH -> "Search"
                    EditorInfo.IME_ACTION_SEND -> "Send"
                    EditorInfo.IME_ACTION_NEXT -> "Next"
                    EditorInfo.IME_ACTION_DONE -> "Done"
                    EditorInfo.IME_ACTION_PREVIOUS -> "Back"
                    else -> ""
                }
            }
        }
        view.enterLabel = enterLabel
        // Dictation and history stay out of password fields.
        view.micEnabled = !isPasswordInput(info)
        historyEnabled = !isPasswordInput(info)
        view.historyEnabled = historyEnabled
        // A field starts lowercase unless the editor asks for capitals.
        view.shift = ShiftState.OFF
        updateAutoShift()
        // While a turn is active, keep the indicator instead of the suggestions toolbar.
        if (engine.recording.get() || recordingView?.visibility == View.VISIBLE) {
            view.toolbarHidden = true
            recordingView?.visibility = View.VISIBLE
        }
    }

    // Re-read suggestions whenever the caret/selection moves, and re-check a pending
    // learn-from-fix window.
    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(
            oldSelStart,
            oldSelEnd,
            newSelStart,
            newSelEnd,
            candidatesStart,
            candidatesEnd,
        )
        refreshSuggestions()
        if (pendingEdit == null) return
        selectionJob?.cancel()
        // Any earlier check is cancelled, and finish is false, so a selection move that matches no
        // edit keeps the window open.
        selectionJob = scope.launch { checkPendingEdit(false) }
    }

    /**
     * The toast clears after 2 s; a newer toast cancels the earlier clear, so each text gets its
     * full time.
     */
    fun showToast(text: String) {
        val view = keyboardView ?: return
        toastJob?.cancel()
        view.toast = text
        toastJob = scope.launch {
            delay(2_000L)
            view.toast = ""
        }
    }

    fun updateAutoShift() {
        val view = keyboardView ?: return
        // A locked shift and non-letter layouts are left untouched.
        if (view.shift == ShiftState.LOCKED || view.mode != LayoutMode.LETTERS) return
        val editorInfo = currentInputEditorInfo ?: return
        // A non-zero caps mode, e.g. at the start of a sentence in a sentence-capitalized field,
        // arms a one-shot shift.
        val capsMode = currentInputConnection?.getCursorCapsMode(editorInfo.inputType) ?: 0
        view.shift = if (capsMode != 0) ShiftState.ONCE else ShiftState.OFF
    }

    /**
     * Fills the strip from the corrector only while suggestions are allowed, the corrector is
     * loaded, no recording runs and the letters layout is showing; every other case clears the
     * strip, composingText and lastResult.
     */
    fun refreshSuggestions() {
        val view = keyboardView ?: return
        val corrector = suggester
        if (suggestionsEnabled && corrector != null) {
            if (!engine.recording.get() && view.mode == LayoutMode.LETTERS) {
                // When the cursor is not composing, the word is empty and the strip is cleared.
                val word = if (composing) wordBeforeCursor() else ""
                composingText = word
                if (word.isEmpty()) {
                    lastResult = null
                    view.suggestions = emptyList()
                    return
                }
                val result = corrector.correct(word)
                // Null slots become empty strings, so slot positions are kept; a result with only
                // empty slots shows nothing.
                val candidates = result.slots.map { it.orEmpty() }
                lastResult = result
                view.suggestions = if (candidates.any { it.isNotEmpty() }) candidates else emptyList()
                return
            }
        }
        view.suggestions = emptyList()
        composingText = ""
        lastResult = null
    }

    fun wordBeforeCursor(): String {
        val ic = currentInputConnection ?: return ""
        // Only the last 48 chars are read, so a longer word is seen by its last 48.
        val before = ic.getTextBeforeCursor(48, 0)?.toString() ?: ""
        val after = ic.getTextAfterCursor(1, 0)?.toString()
        // E.g. before "say hello" with " " after returns "hello", but with "x" after returns "".
        val next = (after ?: "").firstOrNull()
        // The caret sits inside a word: nothing to complete.
        if (next != null && Character.isLetter(next)) return ""
        val match = WORD_PATTERN.find(before) ?: return ""
        // Leading apostrophes are dropped, so "'tis" yields "tis".
        return match.value.trimStart('\'')
    }
}
