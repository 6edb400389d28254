/*
 * Refreshes the dictation panel as a resumable coroutine. With dictation enabled, it first runs a
 * store block on another dispatcher, then derives content from the repository entries and, if
 * history is enabled, rebuilds the panel. The fields label and enabled carry state across the
 * single suspension point, and invoke starts a fresh copy built by h through j(Unit).
 */
package app.emoji.search

import android.view.View
import app.correction.IndexKeyer
import app.correction.Items
import app.correction.ItemsContent
import app.relocation.StoreIoBlock
import app.ui.lifecycle.SwitchFunction
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.keyboard.FluentKeyboardService

class PanelRefreshJob(
    val keyboardService: FluentKeyboardService,
    val voiceApp: VoiceApp,
    val panel: KeyboardFrameLayout,
    val panelConfig: KeyboardView,
    completion: a8.c_2<Any?>,
) : c8.i_2(2, completion), Function2<u8.v_2, a8.c_2<Unit>, Any?> {

    /**
     * Keeps the dictation setting across the suspension, so the resumed call at label 1 reuses it
     * instead of reading settings again.
     */
    var enabled = false
    var label = 0

    override fun h(completion: a8.c_2<*>, value: Any?): a8.c_2<Unit> {
        val panelView = panel
        val config = panelConfig
        return PanelRefreshJob(keyboardService, voiceApp, panelView, config, completion as a8.c_2<Any?>)
    }

    override fun invoke(scope: u8.v_2, completion: a8.c_2<Unit>): Any? {
        return (h(completion, scope) as PanelRefreshJob).j(Unit)
    }

    override fun j(result: Any?): Any? {
        val enabled: Boolean
        // Label 1 means the store block suspended earlier and this call is its resumption, and any
        // other nonzero label is an illegal resume.
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            enabled = this.enabled
            v7.a_2.e(result)
        } else {
            v7.a_2.e(result)
            enabled = keyboardService.settings.dictationEnabled
            if (enabled) {
                val store = voiceApp.store()
                this.enabled = enabled
                label = 1
                // Runs the store block on the IO dispatcher before the panel is rebuilt.
                val outcome = u8.x_2.F(b9.d_2.h, StoreIoBlock(store, null, 8), this)
                // On suspension the job returns here, and j is entered again later with label 1.
                if (outcome == b8.a_2.COROUTINE_SUSPENDED) {
                    return b8.a_2.COROUTINE_SUSPENDED
                }
            }
        }
        val value = voiceApp.store().repository.entries.value as List<Any?>
        val content: ItemsContent
        // With dictation off the entries are not processed and the content is Disabled, while with
        // it on an empty result gives Empty rather than an empty Items.
        if (!enabled) {
            content = ItemsContent.Disabled
        } else {
            val entrySequence = h8.k_2(4, value)
            val entryFilter = SwitchFunction(25)
            val filtered = q8.g_2(entrySequence, true, entryFilter)
            val order = IndexKeyer(0)
            val list = q8.j_2.b0(q8.j_2.Z(q8.j_2.a0(h8.g_2(4, filtered, order), 10), SwitchFunction(26)))
            content = if (list.isEmpty()) ItemsContent.Empty else Items(list)
        }
        // Content has already been computed, but the panel is left untouched when history is off.
        if (!keyboardService.historyEnabled) {
            return Unit
        }
        val panelView = panel
        // Clearing first keeps exactly one DictationPanel in the frame after each refresh.
        panelView.removeAllViews()
        val config = panelConfig
        val style = config.style
        val stripHeight = config.stripHeight
        val closeRef = keyboardService::closePanel
        val source = EmojiSource(keyboardService, 3)
        panelView.addView(DictationPanel(keyboardService, style, stripHeight, content, closeRef, source))
        FluentKeyboardService.syncPanelHeight(panelView, config)
        panelView.visibility = View.VISIBLE
        return Unit
    }
}
