package ime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelvora.fluent.keyboard.FluentKeyboardService

/** The recording notification's Stop and Cancel actions. */
class StopDictationReceiver(private val service: FluentKeyboardService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.example.fluent.keyboard.STOP_DICTATION" -> service.finishDictation()
            // Cancelling publishes Idle, which hides the badge and stops the notification.
            "com.example.fluent.keyboard.CANCEL_DICTATION" -> service.engine.cancel()
        }
    }
}
