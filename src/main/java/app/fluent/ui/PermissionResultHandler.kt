/*
 * Handles a returned activity result by kind, on MainActivity. Kinds 0 to 2 only reload the view
 * model status, and any other kind recomputes the media permission flag.
 */
package app.fluent.ui

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import com.pelvora.fluent.MainActivity

class PermissionResultHandler(val activity: MainActivity, val kind: Int) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                // The cast only checks the result type, and a mismatched result throws
                // ClassCastException. The granted value is unused because reloadStatus reads the
                // state again.
                result as Boolean
                activity.getViewModel().reloadStatus()
            }
            1 -> {
                result as Boolean
                activity.getViewModel().reloadStatus()
            }
            2 -> {
                result as ActivityResult
                activity.getViewModel().reloadStatus()
            }
            else -> {
                result as Map<*, *>
                // The map is ignored. The flag becomes true if either permission now reports 0,
                // which is PERMISSION_GRANTED.
                activity.mediaPermissionGranted.value = ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_IMAGES") == 0 || ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == 0
            }
        }
    }
}
