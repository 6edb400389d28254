/*
 * Plays a timed entrance, then an exit, and signals the end through onFinished. Each moving part
 * has its own Animatable kept by remember, and one LaunchedEffect drives them all. The entrance
 * tweens run in parallel, staggered with delay, and coroutineScope waits for the last of them
 * before the exit starts. Most values are read inside graphicsLayer blocks, so they change the
 * layer at draw time. The waveform instead reads its values during composition.
 */
package screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import components.AppLogo
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import theme.LocalFluentColors
import theme.LocalFluentTypography

// Easing of the entrance tweens, and of the exit.
private val BounceEasing = CubicBezierEasing(0.20f, 0.90f, 0.25f, 1f)
/**
 * Control points (0.4, 0) and (1, 1) make an ease-in, so the exit starts slowly and speeds up
 * towards its end.
 */
private val SlideEasing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

// Each bar's share of the waveform height once it is up.
private val BarShape = listOf(0.45f, 0.85f, 1f, 0.6f)

/**
 * The splash: the logo fades in and rises, a four-bar waveform grows under it, "Fluent" and the
 * subtitle slide up, then the whole screen fades out, grows by 6% and hands over to [onFinished].
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    val logoAlpha = remember { Animatable(0f) }
    // Starts at 0.4, so the logo begins 0.4 × 150 = 60 dp above centre and climbs to 150 dp above
    // it.
    val offsetY = remember { Animatable(0.4f) }
    val level = remember { Animatable(0f) }
    // This list must not be longer than BarShape's four entries, because Waveform indexes BarShape
    // by each bar's position.
    val bars = remember { List(4) { Animatable(0f) } }
    val titleAlpha = remember { Animatable(0f) }
    val subtitleAlpha = remember { Animatable(0f) }
    val exit = remember { Animatable(0f) }

    LaunchedEffect(Unit) {
        // coroutineScope returns only when every launched tween has finished. The last to end is
        // the subtitle, at 600 + 520 = 1120 ms; the logo rise ends at 1100 ms.
        coroutineScope {
            launch { logoAlpha.rise(tween(350)) }
            launch { offsetY.rise(tween(1100, easing = BounceEasing)) }
            launch { delay(250); level.rise(tween(560, easing = BounceEasing)) }
            // The bars start 70 ms apart, at 250, 320, 390 and 460 ms.
            bars.forEachIndexed { index, bar ->
                launch { delay(250L + 70L * index); bar.rise(tween(520, easing = BounceEasing)) }
            }
            launch { delay(450); titleAlpha.rise(tween(520, easing = BounceEasing)) }
            launch { delay(600); subtitleAlpha.rise(tween(520, easing = BounceEasing)) }
        }
        // A 250 ms hold on the finished frame, then the 360 ms exit, so onFinished runs about 1730
        // ms after the effect starts.
        delay(250)
        exit.rise(tween(360, easing = SlideEasing))
        // Runs only after exit has reached 1, when the screen is fully transparent and scaled to
        // 1.06. If the splash leaves composition earlier, the effect is cancelled and this is
        // never called.
        onFinished()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            .graphicsLayer {
                alpha = 1f - exit.value
                scaleX = 1f + exit.value * 0.06f
                scaleY = scaleX
            },
        contentAlignment = Alignment.Center,
    ) {
        // Rises from 40% of the way to its place above the waveform.
        AppLogo(64, Modifier.graphicsLayer {
            alpha = logoAlpha.value
            translationY = -offsetY.value * 150.dp.toPx()
        })
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // Reading level.value and every bar's value here recomposes the Waveform on each
                // animation frame.
                Waveform(Modifier.size(132.dp), level.value, bars.map { it.value }, colors.textPrimary)
            }
            Spacer(Modifier.height(18.dp))
            Text(
                "Fluent",
                Modifier.graphicsLayer {
                    alpha = titleAlpha.value
                    // Slides up from 28 px below its place as it fades in. The 28f is in raw
                    // pixels, not dp.
                    translationY = (1f - titleAlpha.value) * 28f
                },
                color = colors.textPrimary,
                style = typography.title.copy(fontSize = 44.sp, lineHeight = 48.sp, letterSpacing = (-1.2).sp),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Speak. It\u2019s written.",
                Modifier.graphicsLayer {
                    alpha = subtitleAlpha.value
                    translationY = (1f - subtitleAlpha.value) * 20f
                },
                color = colors.textSecondary,
                style = typography.body,
            )
        }
    }
}

private suspend fun Animatable<Float, AnimationVector1D>.rise(spec: androidx.compose.animation.core.AnimationSpec<Float>) {
    // animateTo suspends until the value reaches 1, which is what lets coroutineScope wait for
    // each tween to finish.
    animateTo(1f, spec)
}

/** Four rounded bars centred in the box, each [bars] high times its share, all times [level]. */
@Composable
private fun Waveform(modifier: Modifier, level: Float, bars: List<Float>, color: Color) {
    Canvas(modifier) {
        // The bar width and the gap are both a ninth of the width. Four bars and three gaps fill
        // seven ninths, leaving one bar width on each side. In a 132 dp box, a bar is about 14.7
        // dp wide and left is about 14.7 dp.
        val barWidth = size.width / 9f
        val gap = barWidth
        val left = (size.width - bars.size * barWidth - (bars.size - 1) * gap) / 2f
        bars.forEachIndexed { index, bar ->
            val height = (size.height * BarShape[index] * bar * level).coerceAtLeast(barWidth * bar)
            drawRoundRect(
                color,
                topLeft = Offset(left + index * (barWidth + gap), (size.height - height) / 2f),
                size = Size(barWidth, height),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}
