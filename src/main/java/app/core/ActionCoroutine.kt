/*
 * Runs one suspend action per call to run, picked by the integer variant fixed at construction,
 * after casting the untyped receiver to the type that branch needs. A receiver of the wrong type
 * for the chosen variant fails with a ClassCastException. Most branches return Unit, but variants
 * 4, 9, 10 and 14 return the callee's result, and variant 8 pairs an awaited value with a tag.
 * Only variant 19 reads itemIndex, so that field must be set before run is called.
 */
package app.core

import android.content.Context
import android.widget.Magnifier
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.work.CoroutineWorker
import app.emoji.search.KeyboardView
import app.startup.AppInitializer
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.keyboard.FluentKeyboardService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/** Suspend body of one of several coroutine actions, chosen by [variant] and acting on [receiver]. */
class ActionCoroutine(
  val variant: Int,
  val receiver: Any?,
  // Item index that variant 19 scrolls to
  var itemIndex: Int = 0,
) {

  @Suppress("UNCHECKED_CAST")
  suspend fun run(): Any? = when (variant) {
    // Animates the receiver's float down to 0 with a spring, which counts as settled once it is
    // within 0.5 of the target.
    0 -> {
      val animatable = (receiver as t5.c_2).c as Animatable<Float, AnimationVector1D>
      animatable.animateTo(
        0f,
        spring(stiffness = 400f, visibilityThreshold = 0.5f),
        block = l7.a0_2(22) as Animatable<Float, AnimationVector1D>.() -> Unit,
      )
      Unit
    }
    1 -> {
      val owner = receiver as m0.f_2
      coroutineScope(androidx.lifecycle.p_2(owner, null, 3) as suspend CoroutineScope.() -> Any?)
      Unit
    }
    2 -> {
      val source = receiver as d0.m1_2
      val seen = n.h0_2()
      // Collecting a shared flow never completes
      source.a.a.collect(d0.l1_2(0, seen, source))
    }
    3 -> {
      val message = receiver as v0.w0_2<String?>
      // A null message starts no timer; otherwise the message is cleared after 1.8 seconds.
      if (message.value != null) {
        delay(1800)
        message.value = null
      }
      Unit
    }
    4 -> (receiver as CoroutineWorker).b()
    5 -> {
      delay(4_000)
      (receiver as FluentKeyboardService).hidePanel(false)
      Unit
    }
    6 -> {
      delay(2_500)
      (receiver as KeyboardView).toast = ""
      Unit
    }
    7 -> {
      (receiver as suspend () -> Any?)()
      Unit
    }
    8 -> {
      // A null receiver throws NullPointerException at the !! before anything is awaited.
      val result = (receiver as Deferred<*>?)!!.await()
      Pair(result, "live")
    }
    // Unlike variant 7, the callee's result is returned instead of being discarded.
    9 -> (receiver as suspend () -> Any?)()
    10 -> (receiver as u8.b0_2).D()
    11 -> {
      val first = kotlin.jvm.internal.u_2()
      val second = kotlin.jvm.internal.u_2()
      val third = kotlin.jvm.internal.u_2()
      val target = receiver as s.v_2
      // Collecting a shared flow never completes
      target.t.a.collect(d0.j0_2(first, second, third, target, 1))
    }
    12 -> {
      t5.f_2.m(receiver as s.z_2, null)
      Unit
    }
    13 -> {
      val node = receiver as s.o0_2
      node.D?.i()
      // Refresh the magnifier on the next frame after every draw signal
      while (true) {
        // A frame is awaited and the magnifier updated only while node.y is set.
        if (node.y != null) {
          withFrameMillis { }
          node.y?.let { (it.g as Magnifier).update() }
        }
        node.D?.i()
      }
    }
    14 -> {
      val channel = (receiver as u.q0).e
      coroutineScope(r0.k_2(channel, null, 6) as suspend CoroutineScope.() -> Any?)
    }
    15 -> {
      (receiver as u2.c_2).a()
      Unit
    }
    16 -> {
      AppInitializer.initialize((receiver as VoiceApp).applicationContext, true)
      Unit
    }
    17 -> {
      // Same as variant 16 except that any Context is accepted and false is passed.
      AppInitializer.initialize((receiver as Context).applicationContext, false)
      Unit
    }
    18 -> {
      (receiver as x8.o_2).b(y8.s_2.f)
      Unit
    }
    19 -> {
      val listState = receiver as z.r_2
      val position = listState.e
      // The layout is reset only when the stored pair differs from (itemIndex, 0), so repeating the
      // same target skips it.
      if ((position.c as v0.b1_2).h() != itemIndex || (position.d as v0.b1_2).h() != 0) {
        val lazyLayout = listState.n
        lazyLayout.c()
        lazyLayout.b = null
      }
      // With itemIndex 5 and a stored pair of (5, 0), the reset is skipped, but the position is
      // still written and listState.k?.k() still runs.
      position.l(itemIndex, 0)
      position.b = null
      listState.k?.k()
      Unit
    }
    else -> {
      // Handles every variant outside 0 to 19, including negative values.
      val node = receiver as z1.d0_2
      val handler: PointerInputEventHandler = node.v
      with(handler) { node.invoke() }
      Unit
    }
  }
}
