/*
 * Maps a numeric kind, fixed at construction, to one button action run on each invoke. Kinds 0, 5
 * and 12 request a runtime permission. Any kind outside 0 to 14 also requests RECORD_AUDIO. Kinds
 * 1 and 8 open the terms page, and 2, 9 and 14 open the privacy page. Kinds 3, 6, 7, 10 and 11
 * launch a MainViewModelTask whose third argument picks the work. Kind 13 launches a
 * MainActivityTask, and kind 4 removes the installed phonon data.
 */
package app.fluent.ui

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.pelvora.fluent.MainActivity
import java.io.File
import kotlinx.coroutines.launch
import speech.PhononEngine
import app.speech.PhononManager
import speech.PhononNotInstalled
import state.MainViewModelTask

class ButtonActionHandler(val activity: MainActivity, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> activity.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
            1 -> {
                activity.openUrl("https://product-site.example/terms")
            }
            2 -> {
                activity.openUrl("https://product-site.example/privacy")
            }
            3 -> {
                val viewModel = activity.getViewModel()
                // viewModelScope cancels this task only when the view model is cleared, so it can
                // keep running while the activity is recreated.
                viewModel.viewModelScope.launch(block = MainViewModelTask(viewModel, null, 7))
            }
            4 -> {
                val viewModel = activity.getViewModel()
                val context = viewModel.context
                // Remove the phonon files and reset the state.
                PhononEngine.release()
                // The engine is released before filesDir/phonon is deleted, and the state changes
                // last, so observers see PhononNotInstalled only after the files are gone.
                File(context.filesDir, "phonon").deleteRecursively()
                PhononManager.state.value = PhononNotInstalled
            }
            5 -> activity.audioPermissionLauncher.launch("android.permission.RECORD_AUDIO")
            6 -> {
                val viewModel = activity.getViewModel()
                viewModel.viewModelScope.launch(block = MainViewModelTask(viewModel, null, 10))
            }
            7 -> {
                val viewModel = activity.getViewModel()
                viewModel.viewModelScope.launch(block = MainViewModelTask(viewModel, null, 8))
            }
            8 -> {
                activity.openUrl("https://product-site.example/terms")
            }
            9 -> {
                activity.openUrl("https://product-site.example/privacy")
            }
            10 -> {
                val viewModel = activity.getViewModel()
                viewModel.viewModelScope.launch(block = MainViewModelTask(viewModel, null, 5))
            }
            11 -> {
                val viewModel = activity.getViewModel()
                viewModel.viewModelScope.launch(block = MainViewModelTask(viewModel, null, 9))
            }
            12 -> activity.audioPermissionLauncher.launch("android.permission.RECORD_AUDIO")
            13 -> {
                // Unlike the view model tasks, this one runs in the activity's lifecycleScope and
                // is cancelled when the activity is destroyed.
                activity.lifecycleScope.launch(block = MainActivityTask(activity, null, 0))
            }
            14 -> {
                activity.openUrl("https://product-site.example/privacy")
            }
            else -> activity.audioPermissionLauncher.launch("android.permission.RECORD_AUDIO")
        }
    }
}
