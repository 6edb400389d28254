/*
 * Builds the API key section of a settings screen from the values held in its fields, each time it
 * is invoked with a scope, a composer and a changed-bits Int. It shows an "API key" SettingsItem
 * with the key or "Not set" as its subtitle, a cached key icon, and a click handler built once
 * from editorOpen. The trailing slot is filled only when connectionTest is a Success. Below that
 * row come an animated block that hosts ApiKeyEditorContent, OfflineModeSection (only while apiKey
 * is non-null), and two fixed model rows, each preceded by an ItemDivider. The callbacks are only
 * handed on to these children; the shown code never calls them itself.
 */
package app.apikey

import app.correction.Permissions
import app.fluent.store.AppSettings
import app.theme.AppColors
import app.ui.ItemDivider
import app.ui.SettingsItem
import app.voice.state.ConnectionTest
import app.voice.state.Success

class ApiKeyCard(
    val apiKey: String?,
    val connectionTest: ConnectionTest,
    val settings: AppSettings,
    val permissions: Permissions,
    val onKeyChange: j8.c_2,
    val onModelChange: j8.c_2,
    val onSave: j8.a_2,
    val onProviderChange: j8.c_2,
    val onTest: j8.a_2,
    val onClear: j8.a_2,
    val editorOpen: v0.w0_2,
    val colors: AppColors,
    val onTranscribe: j8.c_2,
    val onDismiss: j8.a_2,
    val onUpdate: j8.c_2,
) : j8.f_2 {
    override fun a(p1: Any?, p2: Any?, p3: Any?): Any? {
        val scope = p1 as x.r_2
        val composer = p2 as v0.r_2
        val changed = p3 as Int
        // When bits 0x6 of changed are clear, they are filled from f(scope). For changed = 0 this
        // gives 4 if f returns true and 2 if it returns false. If either bit is already set,
        // changed is kept as it is.
        val changed2 = if (changed and 6 == 0) changed or (if (composer.f(scope)) 4 else 2) else changed
        // The body runs only when N returns true. Its second argument is false exactly when
        // changed2 and 19 equals 18: changed2 = 18 gives false, while changed2 = 4 gives 0, which
        // is not 18, so true. When N returns false, only Q() runs.
        if (composer.N(changed2 and 1, changed2 and 19 != 18)) {
            // A null apiKey shows the literal "Not set". The same null check further down decides
            // whether OfflineModeSection is emitted.
            val keyText = apiKey ?: "Not set"
            // The Rounded.Key vector icon is built on first use and cached.
            var keyIcon = a.a_2.c
            if (keyIcon == null) {
                val builder = t1.e_2("Rounded.Key", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                val fillType = t1.g0_2.a
                val fill = o1.j0_2(o1.p_2.b)
                val path = l9.l_2(1)
                path.i(20.59f, 10.0f)
                path.f(-7.94f)
                path.c(11.7f, 7.31f, 8.89f, 5.5f, 5.77f, 6.12f)
                path.d(-2.29f, 0.46f, -4.15f, 2.3f, -4.63f, 4.58f)
                path.c(0.32f, 14.58f, 3.26f, 18.0f, 7.0f, 18.0f)
                path.d(2.61f, 0.0f, 4.83f, -1.67f, 5.65f, -4.0f)
                path.e(13.0f)
                path.h(1.29f, 1.29f)
                path.d(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0.0f)
                path.g(17.0f, 14.0f)
                path.h(1.29f, 1.29f)
                path.d(0.39f, 0.39f, 1.03f, 0.39f, 1.42f, 0.0f)
                path.h(2.59f, -2.61f)
                path.d(0.39f, -0.39f, 0.39f, -1.03f, -0.01f, -1.42f)
                path.h(-0.99f, -0.97f)
                path.c(21.1f, 10.1f, 20.85f, 10.0f, 20.59f, 10.0f)
                path.b()
                path.i(7.0f, 15.0f)
                path.d(-1.65f, 0.0f, -3.0f, -1.35f, -3.0f, -3.0f)
                path.d(0.0f, -1.65f, 1.35f, -3.0f, 3.0f, -3.0f)
                path.k(3.0f, 1.35f, 3.0f, 3.0f)
                path.c(10.0f, 13.65f, 8.65f, 15.0f, 7.0f, 15.0f)
                path.b()
                t1.e_2.a(builder, path.a, fill)
                keyIcon = builder.b()
                // Because the built vector is stored here, every later call finds a.a_2.c non-null
                // and skips the path construction.
                a.a_2.c = keyIcon
            }
            var value = composer.K()
            // The toggle handler is built only when the value read back is the marker v0.n_2.a.
            // After that the stored handler is reused, so editorOpen never rebuilds it.
            if (value == v0.n_2.a) {
                value = a0.b0_2(editorOpen, 20)
                composer.f0(value)
            }
            val onToggle = value as j8.a_2
            val trailing: d1.e_2?
            if (connectionTest is Success) {
                composer.V(1167821985)
                trailing = d1.j_2.d(-1385203209, ThemedContent(colors, 2), composer)
                composer.p(false)
            } else {
                composer.V(1167962600)
                composer.p(false)
                trailing = null
            }
            // onToggle is passed as this row's handler. The trailing content is null unless
            // connectionTest is a Success.
            SettingsItem("API key", null, keyText, keyIcon, onToggle, false, null, trailing, composer, 24582, 98)
            // Whether the editor is visible comes straight from editorOpen's Boolean value. The
            // flags pass on the scope bits (mask 0xe) together with 0x180000.
            androidx.compose.animation.b_2.b(
                scope, editorOpen.value as Boolean, null, null, null, null,
                d1.j_2.d(1383124301, ApiKeyEditorContent(apiKey, connectionTest, onTranscribe, onDismiss, onUpdate), composer),
                composer, changed2 and 0xe or 0x180000
            )
            // OfflineModeSection receives permissions.granted and the six offline callbacks only
            // while a key is set.
            if (apiKey != null) {
                composer.V(1168339530)
                OfflineModeSection(
                    settings, permissions.granted,
                    onKeyChange, onModelChange, onSave, onProviderChange, onTest, onClear, composer, 0
                )
            } else {
                // With no key, this branch makes only a V call with a different argument; the
                // p(false) after the if closes either branch.
                composer.V(1150097549)
            }
            composer.p(false)
            // Both dividers use this one 58f inset.
            val inset = 58f
            ItemDivider(inset, composer, 6, 0)
            // The two model rows are fixed: their titles, subtitles and model ids are literals,
            // and their handler argument is null.
            SettingsItem(
                "Live model", null, "Streams while you speak", m6.a_2.q(), null, false,
                "gemini-3.5-transcribe-live", null, composer, 1573254, 178
            )
            ItemDivider(inset, composer, 6, 0)
            SettingsItem(
                "Fallback model", null, "Used if the live connection drops", l8.a_2.t(), null, false,
                "gemini-3.5-transcribe", null, composer, 1573254, 178
            )
        } else {
            composer.Q()
        }
        // Every path, including the one that runs only Q(), returns v7.y_2.a.
        return v7.y_2.a
    }
}
