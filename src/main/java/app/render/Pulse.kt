package app.render

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** A value that swings between 0 and 1 and back, each way taking [durationMillis]. */
@Composable
fun rememberPulse(durationMillis: Int): Animatable<Float, AnimationVector1D> {
    val pulse = remember { Animatable(0f) }
    LaunchedEffect(pulse, durationMillis) {
        with(ProgressAnimation(true, pulse, durationMillis)) { invoke() }
    }
    return pulse
}

/** A soft white glow of [radius] dp around [shape]. */
fun Modifier.softGlow(shape: Shape, radius: Int): Modifier =
    shadow(radius.dp, shape, clip = false, ambientColor = Color.White, spotColor = Color.White)
