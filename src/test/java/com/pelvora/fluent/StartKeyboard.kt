package com.pelvora.fluent

import android.content.ClipData
import android.content.ClipboardManager
import app.emoji.search.KeyType
import app.fluent.engine.GeminiApi
import app.speech.Listening
import app.speech.Speech
import com.pelvora.fluent.keyboard.KeyboardHarness
import org.robolectric.shadows.ShadowAudioRecord
import stubs.AccountServer
import stubs.GeminiStandIn

/** The keyboard half of the start command: FluentKeyboardService for an EditText in a plain activity. */
object StartKeyboard {
    fun run(@Suppress("UNUSED_PARAMETER") owner: StartRun) {
        val kb = KeyboardHarness()
        println("started FluentKeyboardService for an EditText in ${kb.activity.packageName}")
        kb.awaitCorrector()
        kb.type("Helo")
        state(kb)
        StartRun.show(kb.activity.window.decorView, "start-keyboard")
        kb.tap(KeyType.SPACE)
        kb.type("teh ")
        state(kb)
        kb.tap(KeyType.EMOJI)
        StartRun.settle(300)
        StartRun.show(kb.root, "start-keyboard-emoji")
        kb.click("Search emoji")
        kb.type("cat")
        StartRun.settle(300)
        StartRun.show(kb.root, "start-keyboard-emoji-search")
        kb.click("\uD83D\uDC08")
        kb.click("Back to emoji")
        kb.click("Back to the keyboard")
        // The clip goes onto the service's own clipboard before the strip's clip button is tapped,
        // so the clipboard panel has an entry to show and paste.
        kb.service.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", "copied text"))
        kb.tapStrip("clip")
        StartRun.settle(300)
        StartRun.show(kb.root, "start-keyboard-clipboard")
        kb.click("copied text")
        kb.tapStrip("hist")
        // The history panel fills in after the tap, so the harness waits for it before settling
        // and saving, as the recent-dictations test does.
        kb.awaitPanel()
        StartRun.settle(300)
        StartRun.show(kb.root, "start-keyboard-history")
        kb.click("Back to the keyboard")
        dictate(kb)
        state(kb)
        StartRun.show(kb.activity.window.decorView, "start-keyboard-end")
    }

    /** One dictation from the mic key: espeak-ng speech in the microphone, transcribed by the Gemini stand-in. */
    private fun dictate(kb: KeyboardHarness) = GeminiStandIn("start-key").use { gemini ->
        AccountServer().use { accounts ->
            GeminiApi.baseUrl = gemini.baseUrl
            (kb.service.application as VoiceApp).keyStore().saveApiKey("start-key")
            ShadowAudioRecord.setSource(Speech.source("hello world this is a test"))
            kb.readyToDictate(accounts.url)
            println("Gemini stand-in ${gemini.baseUrl}, account server ${accounts.url}: signed in, dictating from the mic key")
            val before = kb.text
            kb.tapStrip("mic")
            // Recording has produced text once the engine is in the Listening state with a
            // non-empty interim result, so the screenshot shows words on the badge.
            kb.await { (kb.service.engine.state.value as? Listening)?.interim?.isNotEmpty() == true }
            StartRun.settle(300)
            StartRun.show(kb.root, "start-keyboard-recording")
            kb.tapBadgeStop()
            // The field changes only once the transcription is committed, so the wait compares
            // against the text taken before the mic tap, and removePrefix prints only the dictated
            // part.
            kb.await { kb.text != before }
            println("dictated into the field: \"${kb.text.removePrefix(before)}\"")
        }
    }

    /**
     * Prints the field text and the keyboard's mode, shift, enter label, suggestions and toast, so
     * the log shows the state after typing and after dictation.
     */
    private fun state(kb: KeyboardHarness) {
        println("field text: \"${kb.text}\"")
        println("keyboard: mode=${kb.keyboard.mode} shift=${kb.keyboard.shift} enter=\"${kb.keyboard.enterLabel}\" " +
            "suggestions=${kb.keyboard.suggestions} toast=\"${kb.keyboard.toast}\"")
    }
}
