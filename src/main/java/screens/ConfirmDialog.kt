/*
 * Modal dialogs built from one scrim: a dimmed full-screen layer that dismisses on tap, holding a
 * padded glass panel. ConfirmDialog centres the panel and fills it with BlockerSheetContent,
 * passing the title, the message, both callbacks and the confirm label. DiagnosticsSheet uses the
 * same Scrim aligned to the bottom.
 */
package screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.apikey.BlockerSheetContent
import surfaces.panelSurface
import theme.LocalFluentColors

/** Asks before opening the battery settings: confirm opens them, Cancel or a tap outside dismisses. */
@Composable
fun ConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Center puts the panel mid-screen, while DiagnosticsSheet passes BottomCenter.
    Scrim(onDismiss, Alignment.Center) {
        // BlockerSheetContent returns a composable taking the ColumnScope. It is called with this
        // so it runs inside the Scrim's column.
        BlockerSheetContent(
            LocalFluentColors.current,
            "Let Fluent run in the background",
            "Android may stop the floating bubble to save battery. Set Fluent's battery use to Unrestricted so dictation keeps working.",
            onConfirm,
            onDismiss,
            "Open battery settings",
        )(this)
    }
}

/** Dims the screen, closes on a tap outside, and holds a glass panel at [alignment]. */
@Composable
internal fun Scrim(onDismiss: () -> Unit, alignment: Alignment, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // A tap on the dimmed area calls onDismiss. The null indication stops a ripple from flashing
    // over the whole screen, and the remembered interaction source keeps one instance across
    // recompositions.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = alignment,
    ) {
        // The opaque background is painted before panelSurface, so the glass sits on a solid fill.
        // The first padding is the margin outside the panel and the last is the inner padding.
        Column(
            Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .background(LocalFluentColors.current.background, RoundedCornerShape(28.dp))
                .panelSurface(RoundedCornerShape(28.dp), 8.dp)
                // Taps on the panel stay on the panel.
                .clickable(remember { MutableInteractionSource() }, null) {}
                .padding(24.dp),
            content = content,
        )
    }
}
