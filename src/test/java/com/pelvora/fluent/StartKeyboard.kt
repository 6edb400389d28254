package com.pelvora.fluent

import android.content.ClipData
import android.content.ClipboardManager
import app.emoji.search.KeyType
import com.pelvora.fluent.keyboard.KeyboardHarness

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
        kb.service.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", "copied text"))
        kb.tapStrip("clip")
        StartRun.settle(300)
        StartRun.show(kb.root, "start-keyboard-clipboard")
        kb.click("copied text")
        kb.tapStrip("hist")
        kb.awaitPanel()
        StartRun.settle(300)
        StartRun.show(kb.root, "start-keyboard-history")
        kb.click("Back to the keyboard")
        state(kb)
        StartRun.show(kb.activity.window.decorView, "start-keyboard-end")
    }

    private fun state(kb: KeyboardHarness) {
        println("field text: \"${kb.text}\"")
        println("keyboard: mode=${kb.keyboard.mode} shift=${kb.keyboard.shift} enter=\"${kb.keyboard.enterLabel}\" " +
            "suggestions=${kb.keyboard.suggestions} toast=\"${kb.keyboard.toast}\"")
    }
}
