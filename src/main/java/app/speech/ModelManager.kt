package app.speech

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** The offline model as the settings screen sees it: its install state and its delete. */
class ModelManager(private val context: Context) {
    val state: StateFlow<PhononInstallState> = PhononModelInstaller.state

    /** Remove the phonon files and reset the state. */
    fun clear() {
        PhononManager.unload()
        // A partial deletion failure is ignored; the state is still reset.
        File(context.filesDir, "phonon").deleteRecursively()
        PhononModelInstaller.mutableState.value = PhononNotInstalled
    }
}
