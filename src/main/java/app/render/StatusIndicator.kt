/*
 * Draws a glyph and a small accent shape, both outlined in a shared 100x100 viewport.
 * drawGradientBox scales these paths onto a Canvas, and drawPlaceholder reuses it on a dark
 * rounded tile. drawStatusIndicator wraps caller content in a box that pulses in size, dims by
 * SetupStatus and is clickable only when a handler is given.
 */
package app.render

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import app.correction.SetupStatus
import theme.LocalAppColors

// Glyph outline in a 100x100 viewport
val glyphPath: Path = PathParser()
    .parsePathString("M35,82 L35,44 C35,29.64 46.64,18 61,18 L65,18 L59,33 L61,33 C54.92,33 50,37.92 50,44 L50,82 Z M23,47 L61,47 L61,59 L23,59 Z")
    .toPath()

// Small accent shape drawn next to the glyph, same viewport
val accentPath: Path = PathParser()
    .parsePathString("M68,18 L77,18 L77,33 L62,33 Z")
    .toPath()

@Composable
fun drawStatusIndicator(
    status: SetupStatus,
    size: Dp,
    onClick: (() -> Unit)?,
    contentDescription: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // pulse.value is read only inside the layer block below, never during composition itself.
    val pulse = rememberPulse(2600)
    // A ready status breathes more visibly than the other states
    val amplitude = if (status == SetupStatus.READY) 0.035f else 0.012f
    // The block is rebuilt only when amplitude or pulse changes; for READY with a pulse value of
    // 1, the scale is 1.035.
    val breathe: GraphicsLayerScope.() -> Unit = remember(amplitude, pulse) {
        {
            val scale = 1f + amplitude * pulse.value
            scaleX = scale
            scaleY = scale
        }
    }
    // The outer box is 1.35 times the indicator, so a 40 dp indicator sits centred in a 54 dp box
    // with 7 dp on each side.
    Box(modifier.size(size * 1.35f), contentAlignment = Alignment.Center) {
        // Opacity follows the status: READY is 1, IDLE is 0.75 and every other status is 0.5.
        val indicatorModifier = Modifier.size(size)
            .graphicsLayer(breathe)
            .alpha(
                if (status == SetupStatus.READY) 1.0f
                else if (status == SetupStatus.IDLE) 0.75f
                else 0.5f
            )
            .softGlow(CircleShape, 18)
        // With indication set to null a tap shows no visual feedback; the label and the Button
        // role still describe the action for accessibility.
        val clickModifier = if (onClick != null) {
            Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = contentDescription,
                role = Role.Button,
                onClick = onClick
            )
        } else {
            Modifier
        }
        // The click modifier comes after the sizing, so the tap area matches the indicator and not
        // the larger outer box.
        Box(indicatorModifier.then(clickModifier), contentAlignment = Alignment.Center) {
            content()
        }
    }
}

/**
 * The corner radius is 14% of size, so a 50 dp tile gets 7 dp corners; the glyph is drawn flat
 * white on top.
 */
@Composable
fun drawPlaceholder(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size)
            .clip(RoundedCornerShape(size * 0.14f))
            .background(Color(0xFF111111)),
        contentAlignment = Alignment.Center
    ) {
        // Passing color explicitly keeps the accent from taking the first gradient colour, which
        // is white here.
        drawGradientBox(
            Modifier.size(size),
            colors = listOf(Color.White, Color.White),
            color = Color(0xFFF8EE2B)
        )
    }
}

@Composable
fun drawGradientBox(
    modifier: Modifier,
    alpha: Float = 1.0f,
    opacities: List<Float> = listOf(1.0f, 1.0f, 1.0f, 1.0f),
    colors: List<Color>? = null,
    color: Color? = null
) {
    val theme = LocalAppColors.current
    // With no colors given, the gradient repeats the theme's primary colour, so it draws flat.
    val gradient = colors ?: listOf(theme.primary, theme.primary)
    // Explicit color first, then the first gradient color, then the default accent
    val accent = color ?: colors?.first() ?: Color(0xFFF8EE2B)
    // Any change to the colours, alpha or opacities builds a new draw block.
    val onDraw: DrawScope.() -> Unit = remember(gradient, alpha, opacities, accent) {
        {
            // On a 200x120 canvas the unit is 1.2, so the viewport covers 120x120 from the
            // top-left corner, because the pivot is at zero.
            val unit = size.minDimension / 100f
            scale(unit, pivot = Offset.Zero) {
                drawPath(
                    glyphPath,
                    Brush.linearGradient(gradient),
                    alpha = alpha * opacities.getOrElse(0) { 1.0f }
                )
                drawPath(
                    accentPath,
                    accent,
                    alpha = alpha * opacities.getOrElse(1) { 1.0f }
                )
            }
        }
    }
    Canvas(modifier, onDraw)
}
