package theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The one colour set of the app. The screens read it through [LocalFluentColors]; the default is
 * the dark glass look that MainActivity's dark system bars are made for.
 */
data class FluentColors(
    val background: Color = Color(0xFF0B0B0F),
    val textPrimary: Color = Color.White,
    val textSecondary: Color = Color.White.copy(alpha = 0.72f),
    val textTertiary: Color = Color.White.copy(alpha = 0.56f),
    val textMuted: Color = Color.White.copy(alpha = 0.48f),
    val accent: Color = Color(0xFF0A84FF),
    val success: Color = Color(0xFF30D158),
    val warning: Color = Color(0xFFFF9F0A),
    val danger: Color = Color(0xFFFF453A),
    val onDevice: Color = Color(0xFF64D2FF),
    val primary: Color = Color.White,
    val border: Color = Color.White.copy(alpha = 0.12f),
    val fieldFill: Color = Color.White.copy(alpha = 0.08f),
    val tabSelected: Color = Color.White.copy(alpha = 0.14f),
) {
    // Names the other screens use for the same roles.
    val muted: Color get() = textMuted
    val iconTint: Color get() = textSecondary
    val deep: Color get() = textPrimary
    val mute: Color get() = textSecondary
    val faint: Color get() = textMuted
}

/** The one type scale of the app, read through [LocalFluentTypography]. */
data class FluentTypography(
    val headline: TextStyle = TextStyle(fontSize = 26.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold),
    val title: TextStyle = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold),
    val subtitle: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold),
    val sectionTitle: TextStyle = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold),
    val sheetBody: TextStyle = TextStyle(fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium),
    val body: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 21.sp),
    val fieldText: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 20.sp),
    val draftText: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    val label: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium),
    val button: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
    val noteText: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    val caption: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium),
)

val LocalFluentColors = staticCompositionLocalOf { FluentColors() }
val LocalFluentTypography = staticCompositionLocalOf { FluentTypography() }

// The same theme under the names the settings and sheet files use.
typealias AppColors = FluentColors
typealias AppTypography = FluentTypography
val LocalAppColors get() = LocalFluentColors
val LocalAppTypography get() = LocalFluentTypography
