package offline

import android.content.Context
import app.speech.WhisperSupport
import model.OfflineModelStatus

/** The main screen's view of the on-device model. */
object OfflineModelManager {
    fun status(context: Context): OfflineModelStatus = WhisperSupport.checkStatus(context)
}
