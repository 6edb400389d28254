/*
 * Draws the sign-in gate as one centred column that keeps no state of its own: logo, headline and
 * explanation, then the Google button, which calls onSignIn. The caller drives it through
 * isLoading and errorMessage. While isLoading is true, the button is disabled and a spinner row
 * shows. A non-null errorMessage adds a line in the danger colour below that. The terms caption at
 * the bottom calls onOpenTerms.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import components.AppLogo
import components.PrimaryButton
import theme.LocalFluentColors
import theme.LocalFluentTypography

/** The sign-in gate: one Google button, a progress line while signing in, and the last error. */
@Composable
fun SignInScreen(
    contentPadding: PaddingValues,
    isLoading: Boolean,
    errorMessage: String?,
    onSignIn: () -> Unit,
    onOpenTerms: () -> Unit,
) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // The two paddings stack: contentPadding from the caller comes first, then a fixed 24 dp at
    // the sides and 32 dp at the top and bottom inside it.
    Column(
        Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppLogo(56, null)
        Spacer(Modifier.height(24.dp))
        Text("Sign in to Fluent", color = colors.textPrimary, style = typography.headline)
        Spacer(Modifier.height(10.dp))
        Text(
            "Use your Google account. Fluent keeps you signed in on this phone.",
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = typography.body,
        )
        Spacer(Modifier.height(28.dp))
        // Disabling the button while isLoading is true stops a second tap from calling onSignIn
        // again before the first attempt has finished.
        PrimaryButton("Continue with Google", onSignIn, Modifier.fillMaxWidth(), enabled = !isLoading)
        // The spinner and the error are separate checks, so both show together if the caller sets
        // both.
        if (isLoading) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = colors.textPrimary, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Signing in\u2026", color = colors.textSecondary, style = typography.label)
            }
        }
        if (errorMessage != null) {
            Spacer(Modifier.height(16.dp))
            Text(errorMessage, color = colors.danger, textAlign = TextAlign.Center, style = typography.label)
        }
        Spacer(Modifier.height(20.dp))
        // Role.Button gives this caption button semantics for accessibility services, even though
        // it is drawn as plain text.
        Text(
            "By continuing you agree to the Terms of Service",
            Modifier.clickable(role = Role.Button, onClick = onOpenTerms),
            color = colors.textMuted,
            style = typography.caption,
        )
    }
}
