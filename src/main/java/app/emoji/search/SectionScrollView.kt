package app.emoji.search

import android.view.MotionEvent
import android.widget.ScrollView
import com.pelvora.fluent.keyboard.FluentKeyboardService
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** Grid scroll view that keeps the selected section tab in step with the scroll position. */
internal class SectionScrollView(
    service: FluentKeyboardService,
    private val panel: EmojiPanel,
) : ScrollView(service) {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A finger down cancels any pending tab-tap scroll, so the user's own scroll drives the
        // tab again.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) panel.pendingTab = -1
        return super.dispatchTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val scroll = panel.gridScroll
        // While a tab-tap scroll is still on its way to its section, ignore the intermediate
        // events.
        if (panel.pendingTab >= 0) {
            // The target is clamped to the maximum scroll. A short final section can never reach
            // the top, and without the clamp the pending tab would never clear.
            val wanted = panel.sections[panel.pendingTab].top.coerceAtMost(
                max(0, panel.gridView.height - scroll.height)
            )
            // A 2 px tolerance absorbs rounding in the smooth scroll.
            if (abs(t - wanted) <= 2) panel.pendingTab = -1 else return
        }
        // At the bottom the last tab is chosen even though its top was never reached.
        val atBottom = t >= panel.gridView.height - scroll.height - 2
        // An 8 dp lookahead counts a section just below the top edge as active.
        val snap = t + panel.context.dp(8f).roundToInt()
        val active = if (atBottom) panel.sections.lastIndex
        else panel.sections.indexOfLast { it.top <= snap }.coerceAtLeast(0)
        panel.selectTab(active)
    }
}
