/*
 * Small pieces shared by the tab screens: a letter tile, a fact chip, a titled card and the
 * History search field. Each one reads colours and text styles from the theme's CompositionLocals
 * and keeps no state of its own. SearchField in particular shows only the value it is given.
 */
package screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import components.GlassCard
import theme.LocalFluentColors
import theme.LocalFluentTypography
import java.util.Locale

/** A round tile with the first letter of an app's name. */
@Composable
internal fun EntryIcon(title: String, size: Dp) {
    val colors = LocalFluentColors.current
    // clip comes before background, so the fill takes the circle's shape; the letter is centred in
    // a box of the given size.
    Box(
        Modifier.size(size).clip(CircleShape).background(colors.fieldFill),
        contentAlignment = Alignment.Center,
    ) {
        // Only the first character is shown, upper-cased with the device locale, so locales with
        // special casing rules, such as Turkish, can give a different letter. An empty title
        // leaves the tile blank.
        Text(
            title.take(1).uppercase(Locale.getDefault()),
            color = colors.textPrimary,
            style = LocalFluentTypography.current.caption,
            textAlign = TextAlign.Center,
        )
    }
}

/** A small pill with one fact about a transcript; [color] tints the text. */
@Composable
internal fun MetaChip(text: String, color: Color? = null) {
    val colors = LocalFluentColors.current
    // The order is clip, then background, then padding, so the rounded fill also covers the
    // padding around the text. A null color falls back to textSecondary.
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.fieldFill)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = color ?: colors.textSecondary,
        style = LocalFluentTypography.current.caption,
    )
}

/** A card with a title, a body and optional actions under them. */
@Composable
internal fun InfoCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actions: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // The caller's modifier comes first and fillMaxWidth is added after it, so the card always
    // spans the width it is given.
    GlassCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp)) {
            Text(title, color = colors.textPrimary, style = typography.subtitle)
            Spacer(Modifier.height(6.dp))
            Text(body, color = colors.textSecondary, style = typography.body)
            // The 14 dp gap is added only when actions exist, so a card without actions ends right
            // after the body.
            if (actions != null) {
                Spacer(Modifier.height(14.dp))
                actions()
            }
        }
    }
}

/** The History search field: icon, then the query with "Search transcripts" while it is empty. */
@Composable
internal fun SearchField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // A height of 46 dp with a 23 dp corner radius, half the height, gives fully round ends.
    Row(
        modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(colors.fieldFill)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Search, null, Modifier.size(18.dp), tint = colors.mute)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            // The placeholder and the field share one Box. The placeholder is drawn first and only
            // while value is empty, so the field's text and cursor sit on top of it.
            if (value.isEmpty()) {
                Text("Search transcripts", color = colors.faint, style = typography.fieldText)
            }
            // This is a controlled field: typed text shows only if the caller stores what
            // onValueChange delivers and passes it back as value.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = typography.fieldText.copy(color = colors.textPrimary),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
            )
        }
    }
}
