/*
 * Draws one page of writing styles for an AppListRequest: a two-line question, the recognizer
 * status, the page hint, and then one card for each style in page.styles. Each card's draft comes
 * from EmailFormatter.draftFor, using the page sample and that style. The card whose key equals
 * uiState.styleFor(page) is marked as selected, and a tap passes the page and key to onSelect.
 */
package app.apikey

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.correction.AppListRequest
import app.correction.EmailFormatter
import app.correction.WritingStyle
import app.fluent.store.AppSettings
import theme.AppColors
import theme.LocalAppTypography

@Composable
internal fun AnimatedContentScope.AnimatedPageContent(
    page: AppListRequest,
    uiState: AppSettings,
    colors: AppColors,
    onSelect: (AppListRequest, WritingStyle) -> Unit,
) {
    // Dimmed while styles are turned off.
    Column(Modifier.alpha(if (uiState.styleEnabled) 1f else 0.5f)) {
        // Top spacing above the two-line question.
        Spacer(Modifier.height(22.dp))
        Text(
            "How do you write your",
            Modifier.fillMaxWidth(),
            color = colors.deep,
            textAlign = TextAlign.Center,
            style = LocalAppTypography.current.sheetBody,
        )
        Text(
            "${page.label}?",
            Modifier.fillMaxWidth(),
            color = colors.mute,
            textAlign = TextAlign.Center,
            style = LocalAppTypography.current.sheetBody,
        )
        Spacer(Modifier.height(12.dp))
        RecognizerStatus(page)
        Text(
            page.hint,
            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 16.dp),
            color = colors.faint,
            textAlign = TextAlign.Center,
            style = LocalAppTypography.current.draftText,
        )
        val preferredKey = uiState.styleFor(page)

        // Cards follow the order of page.styles. If styleFor returns a key that is not in that
        // list, no card is selected.
        page.styles.forEach { key ->
            val text = remember(page, key) { EmailFormatter.draftFor(page.sample, key, page) }
            // Dimming with alpha only changes how the card looks, so clicks still reach onSelect
            // while styles are off.
            SelectableCard(
                title = key,
                draft = text,
                isSelected = key == preferredKey,
                onClick = { onSelect(page, key) },
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}
