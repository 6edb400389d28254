package icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Message
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.ui.graphics.vector.ImageVector

/** The icon in MainActivity's message pill. */
fun messageIcon(): ImageVector = Icons.AutoMirrored.Rounded.Message

/** The verified badge beside the terms buttons. */
val VerifiedIcon: ImageVector get() = Icons.Rounded.Verified
