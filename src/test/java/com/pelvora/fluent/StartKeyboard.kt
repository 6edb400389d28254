package com.pelvora.fluent

/** The keyboard half of the start command: FluentKeyboardService for an EditText in a plain activity. */
object StartKeyboard {
    fun run(@Suppress("UNUSED_PARAMETER") owner: StartRun) {
        try {
            Class.forName("com.pelvora.fluent.keyboard.FluentKeyboardService")
        } catch (e: ClassNotFoundException) {
            println("FluentKeyboardService does not compile yet: nothing more to start")
            return
        }
    }
}
