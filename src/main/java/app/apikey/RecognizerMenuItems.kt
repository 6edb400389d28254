/*
 * Builds the speech engine choices for a menu and emits one item per choice. The list always holds
 * the phone and the built-in options and adds a third only when phononAvailable is true, so it has
 * two or three entries. Each pair is unpacked into its engine and label. The engine equal to
 * settings.engine gets the accent, and a click handler is built from the engine, isEnabled,
 * onSelect, onChange and modeState.
 */
package app.apikey

import app.correction.EngineType
import app.fluent.store.AppSettings

public class RecognizerMenuItems(
    val phononAvailable: Boolean,
    val settings: AppSettings,
    val isEnabled: Boolean,
    val onSelect: j8.a_2,
    val onChange: j8.c_2,
    val modeState: v0.w0_2,
) : j8.f_2 {
    override fun a(p1: Any?, p2: Any?, p3: Any?): Any? {
        val scope = p1 as x.r_2
        val composer = p2 as v0.r_2
        val changed = p3 as Int
        // changed = 16 gives 16 and 0x11 = 16, so the body is skipped and only Q() runs; changed =
        // 0 gives 0, which is not 16, so the items are built.
        if (composer.N(changed and 1, changed and 0x11 != 16)) {
            val options = u5.a_2.f()
            options.add(v7.i_2(EngineType.PHONE, "Phone speech recognizer (recommended)"))
            options.add(v7.i_2(EngineType.WHISPER, "Fluent built-in (Whisper)"))
            if (phononAvailable) {
                options.add(v7.i_2(EngineType.PHONON, "Fluent's free model (Phonon-2, English, fastest)"))
            }
            // The loop walks the list returned by u5.a_2.c(options), starting at index 0, rather
            // than options itself.
            val iterator = u5.a_2.c(options).listIterator(0)
            while (true) {
                if (!iterator.hasNext()) {
                    break
                }
                val item = iterator.next() as v7.i_2
                val engine = item.f as EngineType
                val label = item.g as String
                // Only the engine that matches settings.engine gets the accent. Every other
                // row passes null.
                val accent = if (engine == settings.engine) emptyStateLambda else null
                val content = d1.j_2.d(761697059, LabelContent(label, 0), composer)
                // Each or evaluates both sides, so all four checks run for every item: the
                // engine's ordinal, isEnabled, onSelect and onChange.
                val engineChanged = composer.d(engine.ordinal)
                val enabledChanged = engineChanged or composer.g(isEnabled)
                val selectChanged = enabledChanged or composer.f(onSelect)
                val anyChanged = selectChanged or composer.f(onChange)
                var onClick = composer.K()
                if (anyChanged || onClick == v0.n_2.a) {
                    val handler = EngineSelectHandler(engine, isEnabled, onSelect, onChange, modeState)
                    composer.f0(handler)
                    onClick = handler
                }
                s0.p_2.b(content, onClick as j8.a_2, null, accent, false, null, null, composer, 6)
            }
        } else {
            composer.Q()
        }
        return v7.y_2.a
    }
}
