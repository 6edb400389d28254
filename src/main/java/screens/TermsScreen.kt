/*
 * Draws the terms gate as one scrolling column, with acceptedEarlierVersion choosing between the
 * returning and first-time headline and body. Three spots show content from ConsentButtons, each
 * built with colors and a different number and invoked in place. They sit beside the note in the
 * card, inside the privacy link row and inside the Agree pill. Taps go straight out through
 * onOpenTerms, onOpenPrivacy and onAccept, and the screen keeps no state.
 */
package screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.apikey.ConsentButtons
import components.AppLogo
import components.GlassCard
import surfaces.pillSurface
import theme.LocalFluentColors
import theme.LocalFluentTypography

/**
 * The terms gate. A user who accepted an earlier version sees the updated-terms wording; both
 * links open the pages, and Agree accepts the current version.
 */
@Composable
fun TermsScreen(
    contentPadding: PaddingValues,
    acceptedEarlierVersion: Boolean,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onAccept: () -> Unit,
) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // Unlike the sign-in column, this one scrolls, so everything down to the Agree pill can be
    // reached when the content is taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding)
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppLogo(56, null)
        Spacer(Modifier.height(24.dp))
        Text(
            if (acceptedEarlierVersion) "We updated our terms" else "Welcome to Fluent",
            color = colors.textPrimary,
            style = typography.headline,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            if (acceptedEarlierVersion) {
                "Please read the updated Terms of Service and Privacy Policy. Agree to keep using Fluent."
            } else {
                "Fluent turns your voice into text in any app. Please read and agree to the Terms of Service and Privacy Policy to start."
            },
            color = colors.textSecondary,
            style = typography.body,
        )
        Spacer(Modifier.height(24.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // with makes the ConsentButtons instance the receiver, so invoke() calls its
                // invoke inside this Row, before the spacer and the note.
                with(ConsentButtons(colors, 2)) { invoke() }
                Spacer(Modifier.width(12.dp))
                Text(
                    "Your voice goes to Google's Gemini API under your own key. Transcripts stay on this phone.",
                    color = colors.textSecondary,
                    style = typography.caption,
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            Text(
                "Terms of Service",
                Modifier.clickable(role = Role.Button, onClick = onOpenTerms),
                color = colors.textMuted,
                style = typography.caption,
            )
            // The privacy tap target is this whole Row around the ConsentButtons content. The
            // terms link beside it is a plain clickable Text.
            Row(Modifier.clickable(role = Role.Button, onClick = onOpenPrivacy)) {
                with(ConsentButtons(colors, 3)) { invoke() }
            }
        }
        Spacer(Modifier.height(28.dp))
        // One shape feeds both pillSurface and clip, so the drawn pill and the clipped area share
        // one outline. 26 dp is half the 52 dp height, which gives round ends.
        val shape = RoundedCornerShape(26.dp)
        // clickable comes after clip, so the press indication stays inside the pill. onAccept
        // fires on every tap, since the pill has no disabled state.
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .pillSurface(shape)
                .clip(shape)
                .clickable(role = Role.Button, onClick = onAccept),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            with(ConsentButtons(colors, 1)) { invoke() }
        }
    }
}
