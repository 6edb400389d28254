package surfaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import theme.LocalFluentColors
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** The plain app background under every screen. */
@Composable
fun ScreenBackground(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(LocalFluentColors.current.background))
}

/** Glass panel: the tab bar, the message pill, cards and sheets. */
fun Modifier.panelSurface(shape: Shape, elevation: Dp = 0.dp): Modifier =
    shadow(elevation, shape, clip = false).glass(shape, strokeWidth = 1.dp)

/** Glass pill for small controls such as the status chip and secondary buttons. */
fun Modifier.pillSurface(shape: Shape, elevation: Dp = 0.dp): Modifier =
    shadow(elevation, shape, clip = false).glass(shape, strokeWidth = 0.75.dp)

/**
 * A linear gradient at [degrees] across a box of [size], running through its centre and reaching
 * both far corners.
 */
fun angledGradient(degrees: Float, size: Size, vararg stops: Pair<Float, Color>): Brush {
    val radians = Math.toRadians(degrees.toDouble())
    val direction = Offset(cos(radians).toFloat(), sin(radians).toFloat())
    val half = (abs(size.width * direction.x) + abs(size.height * direction.y)) / 2f
    val centre = Offset(size.width / 2f, size.height / 2f)
    return Brush.linearGradient(*stops, start = centre - direction * half, end = centre + direction * half)
}

/**
 * The glass look: a faint white fill, a radial sheen from 30% of the width along the top edge,
 * squeezed to an ellipse 1.2 × width by 0.7 × height, and a light rim. All three are clipped to
 * the shape, so the rim shows [strokeWidth] of its doubled stroke.
 */
internal fun Modifier.glass(shape: Shape, strokeWidth: Dp): Modifier = drawWithCache {
    val path = Path().apply { addOutline(shape.createOutline(size, layoutDirection, this@drawWithCache)) }
    val white = Color.White
    val fill = angledGradient(160f, size, 0f to white.copy(alpha = 0.1f), 0.5f to white.copy(alpha = 0.025f), 1f to white.copy(alpha = 0.06f))
    val rim = angledGradient(
        135f, size, 0f to white.copy(alpha = 0.9f), 0.3f to white.copy(alpha = 0.16f), 0.55f to white.copy(alpha = 0.04f),
        0.8f to white.copy(alpha = 0.2f), 1f to white.copy(alpha = 0.6f),
    )
    val width = size.width * 1.2f
    val height = size.height * 0.7f
    val pivot = Offset(size.width * 0.3f, 0f)
    val sheen = Brush.radialGradient(
        0f to white.copy(alpha = 0.12f),
        0.55f to Color.Transparent,
        center = pivot,
        radius = width,
    )
    // Never below 0.01, so the stretched rectangle below stays finite.
    val squeeze = (height / width).coerceAtLeast(0.01f)
    val rimPx = strokeWidth.toPx()
    onDrawBehind {
        clipPath(path) {
            drawPath(path, fill)
            scale(1f, squeeze, pivot) {
                drawRect(sheen, topLeft = Offset.Zero, size = Size(size.width, size.height / squeeze))
            }
            drawPath(path, rim, style = Stroke(rimPx * 2f))
        }
    }
}
