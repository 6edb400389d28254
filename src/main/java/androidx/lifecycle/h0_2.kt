/*
 * Runs one of fifteen numbered actions, or a default one for any other kind, against the object
 * held in target, casting target to the type that action needs. The actions cover sending delayed
 * process-level ON_PAUSE and ON_STOP events, running traced callbacks, comparing content-capture
 * ids, loading an emoji font repository, running the offline dictation worker loop and applying
 * queued input commands to the soft keyboard. Kind and target are fixed at construction, so an
 * instance performs the same action every time it runs. The default branch can post a new instance
 * with kind 14, which shows the soft input on the view it picked.
 */
package androidx.lifecycle

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface
import android.os.PowerManager
import android.os.Trace
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import com.pelvora.fluent.accessibility.VoiceAccessibilityService
import com.pelvora.fluent.keyboard.FluentKeyboardService
import com.pelvora.fluent.transcribe.WhisperBridge
import dictation.OfflineSession
import dictation.WhisperModel
import keyboardui.KeyboardPanel
import java.nio.MappedByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import app.correction.ModelStatus

/**
 * Runnable that performs one of several actions, selected by [kind], on [target].
 */
class h0_2(val kind: Int, val target: Any?) : Runnable {

    /** Loads the offline model and keeps running recognition passes while the session is active. */
    private fun runOfflineWorker() {
        // Requires target to be an OfflineSession; branch 12 of run is the only caller in this
        // class.
        val session = target as OfflineSession
        val appContext = session.appContext
        // Starting at zero makes the first loop iteration always re-check power state, because the
        // current time minus zero exceeds 2000 ms.
        var lastPowerCheck = 0L
        val ready: Boolean
        // The native context is set up only when the model status is READY; otherwise ready is
        // false and the worker ends at once.
        if (WhisperModel.status(appContext) != ModelStatus.READY) {
            ready = false
        } else {
            // Every read and write of WhisperModel.contextHandle in this method happens while
            // WhisperModel.lock is held.
            val lock: ReentrantLock = WhisperModel.lock
            lock.lock()
            try {
                WhisperModel.releaseJob?.c(null)
                // A zero handle is treated as no native context, so one is created from the app's
                // assets; a non-zero handle is reused as is.
                if (WhisperModel.contextHandle == 0L) {
                    val assets: AssetManager = appContext.applicationContext.assets
                    WhisperModel.contextHandle = WhisperBridge.nativeInitAsset(assets, "models/ggml-base-q5_1.bin")
                }
                // Initialisation can still return zero, so the abort reset is skipped in that case
                // and ready below becomes false.
                if (WhisperModel.contextHandle != 0L) {
                    WhisperBridge.nativeResetAbort(WhisperModel.contextHandle)
                }
                WhisperModel.markUsed()
                ready = WhisperModel.contextHandle != 0L
            } finally {
                lock.unlock()
            }
        }
        // The worker flag is cleared before returning, so the session is not left marked as having
        // a running worker.
        if (!ready) {
            session.workerRunning = false
            return
        }
        // Each iteration runs one recognition pass; the loop ends when running turns false,
        // stopRequested turns true, or the sleep is interrupted.
        while (session.running && !session.stopRequested) {
            val now = System.currentTimeMillis()
            // Re-check power saving and thermal state at most every two seconds
            if (now - lastPowerCheck > 2000L) {
                val decoder = session.decoder
                val throttled: Boolean
                // Throttling is on in power save mode; otherwise it follows thermal status, where
                // a null PowerManager counts as status 0 and is not throttled. For example,
                // THERMAL_STATUS_SEVERE is above THERMAL_STATUS_MODERATE and sets throttled to
                // true, while THERMAL_STATUS_LIGHT leaves it false.
                if (session.powerManager?.isPowerSaveMode != true) {
                    throttled = (session.powerManager?.currentThermalStatus ?: 0) >= PowerManager.THERMAL_STATUS_MODERATE
                } else {
                    throttled = true
                }
                // lowPowerMode is written under decoder.lock, the same lock used below to read the
                // transcript and the pass statistics.
                synchronized(decoder.lock) {
                    decoder.lowPowerMode = throttled
                    lastPowerCheck = now
                }
            }
            // Any Throwable from runPass is logged and counted as a failed pass, so a single
            // failing pass does not end the worker.
            val passed: Boolean = try {
                session.decoder.runPass()
            } catch (e: Throwable) {
                Log.e("FluentOffline", "pass failed", e)
                false
            }
            // After a successful pass the loop continues without sleeping, so passes run back to
            // back while they keep succeeding.
            if (passed) {
                val decoder = session.decoder
                val text = synchronized(decoder.lock) {
                    decoder.transcript.text()
                }
                // onText is called only when the transcript differs from the last delivered text,
                // so a pass that changes nothing produces no callback.
                if (text != session.lastText) {
                    session.lastText = text
                    session.onText(text)
                }
                val countDecoder = session.decoder
                val passCount = synchronized(countDecoder.lock) {
                    countDecoder.passCount
                }
                val timeDecoder = session.decoder
                val passMillis = synchronized(timeDecoder.lock) {
                    timeDecoder.lastPassMillis
                }
                Log.i("FluentOffline", "pass $passCount: $passMillis ms")
                continue
            }
            // When runPass returns false or throws, the worker waits 40 ms before the next pass;
            // an interrupt during the wait ends the loop.
            try {
                Thread.sleep(40L)
            } catch (e: InterruptedException) {
                break
            }
        }
        // However the loop ends, the session no longer has a live worker.
        session.workerRunning = false
    }

    override fun run() {
        var controller: WindowInsetsController? = null
        // Any kind other than 0 to 14 falls to the else branch, which requires target to be a
        // v2.b0_2.
        when (kind) {
            // ON_PAUSE is sent only when no activity is resumed, and ON_STOP only when no activity
            // is started and the pause has already been sent, the same rule onActivityStopped
            // applies.
            0 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            1 -> {
                val executor = target as b.n_2
                val pending = executor.g
                if (pending != null) {
                    // The pending runnable runs before executor.g is cleared, so it runs once.
                    pending.run()
                    executor.g = null
                }
            }
            2 -> b.r_2.a(target as b.r_2)
            3 -> {
                val block = target as d2.j0_2
                // The block runs inside the AndroidOwner:outOfFrameExecutor trace section, and the
                // finally ends the section even if the block throws.
                Trace.beginSection("AndroidOwner:outOfFrameExecutor")
                try {
                    block.invoke()
                } finally {
                    Trace.endSection()
                }
            }
            4 -> {
                // The stored event must be an ACTION_HOVER_EXIT: a null event fails at the !!
                // check, and any other action throws IllegalStateException after D0 has already
                // been set to false.
                val owner = target as g2.x_2
                owner.D0 = false
                val lastEvent = owner.v0_3!!
                if (lastEvent.actionMasked != MotionEvent.ACTION_HOVER_EXIT) {
                    throw IllegalStateException("The ACTION_HOVER_EXIT event was not cleared.")
                }
                owner.F(lastEvent)
            }
            5 -> {
                val delegate = target as g2.f0_2
                // The two traced steps run in order, d.s(true) then i(), and L is set to false
                // only after both have returned.
                Trace.beginSection("measureAndLayout")
                try {
                    delegate.d.s(true)
                } finally {
                    Trace.endSection()
                }
                Trace.beginSection("checkForSemanticsChanges")
                try {
                    delegate.i()
                } finally {
                    Trace.endSection()
                }
                delegate.L = false
            }
            6 -> VoiceAccessibilityService.runScheduledAction(target as VoiceAccessibilityService)
            7 -> {
                val manager = target as j1.c_2
                // Nothing happens unless manager.i() returns true; the whole check then runs
                // inside the ContentCapture:changeChecker trace section.
                val enabled = manager.i()
                val owner = manager.f
                if (enabled) {
                    Trace.beginSection("ContentCapture:changeChecker")
                    try {
                        owner.s(true)
                        // Walks the metadata of manager.q one Long at a time, eight bytes per
                        // Long, and for every byte below 128 reads the matching element; each id
                        // for which manager.h().a(id) is false adds a VIEW_DISAPPEAR event to
                        // manager.i.
                        val previousIds = manager.q
                        val elements = previousIds.b
                        val metadata = previousIds.a
                        // lastIndex is two less than the metadata length, so the final Long is not
                        // visited, and an array with fewer than two entries skips the walk.
                        val lastIndex = metadata.size - 2
                        if (lastIndex >= 0) {
                            var index = 0
                            while (true) {
                                var word = metadata[index]
                                // Skip metadata groups that hold no full slot
                                if (((word.inv() shl 7) and word and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                    // Before lastIndex, index minus lastIndex is negative, its
                                    // inverse is non-negative and the shift gives 0, so 8 slots
                                    // are checked; at index equal to lastIndex the difference is
                                    // 0, inv() gives -1, the shift gives 1 and 7 slots are
                                    // checked.
                                    val slotCount = 8 - ((index - lastIndex).inv() ushr 31)
                                    for (slot in 0 until slotCount) {
                                        if ((0xffL and word) < 128L) {
                                            // Element position is the group index times 8 plus the
                                            // slot, so group 2, slot 3 reads elements[19].
                                            val id = elements[(index shl 3) + slot]
                                            if (!manager.h().a(id)) {
                                                manager.i.add(j1.d_2(id, manager.p, j1.e_2.VIEW_DISAPPEAR, null))
                                                manager.m.q(Unit)
                                            }
                                        }
                                        word = word shr 8
                                    }
                                    // Fewer than 8 slots happens only at lastIndex, so the walk
                                    // stops after that group.
                                    if (slotCount != 8) {
                                        break
                                    }
                                }
                                if (index == lastIndex) {
                                    break
                                }
                                index++
                            }
                        }
                        // Disappear events are queued before appear events are sent, and s is
                        // cleared only after both steps, e(h()) and n() complete.
                        Trace.beginSection("ContentCapture:sendAppearEvents")
                        try {
                            manager.k(owner.semanticsOwner.a(), manager.r)
                        } finally {
                            Trace.endSection()
                        }
                        manager.e(manager.h())
                        manager.n()
                        manager.s = false
                    } finally {
                        Trace.endSection()
                    }
                }
            }
            // A null target is accepted, and c(null) is called only on a non-null value.
            8 -> (target as u8.a1_2?)?.c(null)
            9 -> (target as AtomicBoolean).set(true)
            10 -> {
                val loader = target as l4.q_2
                synchronized(loader.i) {
                    // If loader.m is null when checked under loader.i, run returns without loading
                    // anything.
                    if (loader.m == null) {
                        return
                    }
                }
                try {
                    val font = loader.b()
                    // Only result code 0 continues; any other code throws, and the catch below
                    // reports the exception through loader.m.R.
                    val resultCode = font.f
                    if (resultCode == 2) {
                        synchronized(loader.i) {}
                    }
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val repo: t5.i_2
                    try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface: Typeface? = l3.e_2.a(loader.f, arrayOf(font), 0)
                        val buffer: MappedByteBuffer? = x1.c_2.h0(loader.f, font.a)
                        // Both the typeface and the mapped buffer are required; if either is null,
                        // the RuntimeException is handled by the same catch as any other failure.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            // The MetadataRepo.create section nests inside buildTypeface, and each
                            // finally ends its own section, so both close even when construction
                            // throws.
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            repo = t5.i_2(typeface, m6.a_2.L(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // m is read again under loader.i, and the safe call skips delivery if it has
                    // become null.
                    synchronized(loader.i) {
                        loader.m?.S(repo)
                    }
                    // loader.a() runs on both the success and the failure path, after the result
                    // or the error has been delivered.
                    loader.a()
                } catch (e: Throwable) {
                    synchronized(loader.i) {
                        loader.m?.R(e)
                    }
                    loader.a()
                }
            }
            11 -> KeyboardPanel.attach(target as FluentKeyboardService)
            12 -> runOfflineWorker()
            13 -> r0.i_2.a(target as r0.i_2)
            14 -> {
                // Kind 14 is the action posted by the else branch; it asks InputMethodManager to
                // show the soft input for this view with no flags.
                val view = target as View
                (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
            }
            else -> {
                // Applies the combined effect of all queued input commands once: restart input,
                // and show or hide the keyboard.
                val inputService = target as v2.b0_2
                val imeHolder = inputService.b
                inputService.n = null
                val commandQueue = inputService.m
                val hostView = inputService.a
                // When the host view lacks focus but another text editor in its window holds
                // focus, commandQueue.g() is called and the queued commands are not applied.
                if (!hostView.isFocused) {
                    val focused = hostView.rootView.findFocus()
                    if (focused != null && focused.onCheckIsTextEditor()) {
                        commandQueue.g()
                        return
                    }
                }
                val commands = commandQueue.f
                val commandCount = commandQueue.h
                // Both values start as null, meaning no command set them; each command overwrites
                // them in queue order.
                var startInput: Boolean? = null
                var showKeyboard: Boolean? = null
                for (i in 0 until commandCount) {
                    val command = commands[i] as v2.a0_2
                    // Ordinal 0 sets both to true and ordinal 1 sets both to false; ordinals 2 and
                    // 3 set showKeyboard to whether the command is ShowKeyboard, unless startInput
                    // is already false. For example, ordinal 1 followed by ShowKeyboard leaves
                    // both false, so the keyboard is hidden and input is restarted afterwards.
                    when (command.ordinal) {
                        0 -> {
                            startInput = true
                            showKeyboard = startInput
                        }
                        1 -> {
                            startInput = false
                            showKeyboard = startInput
                        }
                        2, 3 -> {
                            if (startInput != false) {
                                showKeyboard = command == v2.a0_2.ShowKeyboard
                            }
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
                commandQueue.g()
                // A final startInput of true restarts input before the keyboard is shown or
                // hidden; false restarts it after.
                if (startInput == true) {
                    ((imeHolder.c as Lazy<*>).value as InputMethodManager).restartInput(imeHolder.b as View)
                }
                if (showKeyboard != null) {
                    if (showKeyboard) {
                        // The IME is shown through the insets view's window insets controller when
                        // that view exists, then a view is picked for a soft input request.
                        val keyboardController = (imeHolder.d as a6.j_2).g as s3.n_2
                        val insetsView = keyboardController.h
                        if (insetsView != null) {
                            controller = insetsView.windowInsetsController
                        }
                        controller?.show(WindowInsets.Type.ime())
                        val targetView = keyboardController.g
                        // An edit-mode or text-editor view requests focus and is used itself;
                        // otherwise the root's focused view is used, falling back to the content
                        // view when nothing is focused.
                        if (targetView != null) {
                            var view: View?
                            if (!targetView.isInEditMode && !targetView.onCheckIsTextEditor()) {
                                view = targetView.rootView.findFocus()
                            } else {
                                targetView.requestFocus()
                                view = targetView
                            }
                            if (view == null) {
                                view = targetView.rootView.findViewById(android.R.id.content)
                            }
                            // The show request is posted as a kind 14 instance only for a view
                            // with window focus; otherwise only the controller call above has been
                            // made.
                            if (view != null && view.hasWindowFocus()) {
                                view.post(h0_2(14, view))
                            }
                        }
                    } else {
                        val keyboardController = (imeHolder.d as a6.j_2).g as s3.n_2
                        val insetsView = keyboardController.h
                        if (insetsView != null) {
                            controller = insetsView.windowInsetsController
                        }
                        // A listener bound to a fresh AtomicBoolean is added, and if the flag is
                        // still false right after registration, the soft input is also hidden by
                        // window token before the listener is removed and the controller hides the
                        // IME.
                        if (controller != null) {
                            val controllable = AtomicBoolean(false)
                            val listener = s3.m_2(controllable)
                            controller.addOnControllableInsetsChangedListener(listener)
                            if (!controllable.get() && insetsView != null) {
                                (insetsView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                    .hideSoftInputFromWindow(insetsView.windowToken, 0)
                            }
                            controller.removeOnControllableInsetsChangedListener(listener)
                            controller.hide(WindowInsets.Type.ime())
                        } else {
                            val targetView = keyboardController.g
                            if (targetView != null) {
                                (targetView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                    .hideSoftInputFromWindow(targetView.windowToken, 0)
                            }
                        }
                    }
                }
                if (startInput == false) {
                    ((imeHolder.c as Lazy<*>).value as InputMethodManager).restartInput(imeHolder.b as View)
                }
            }
        }
    }
}
