package app.core

import kotlin.jvm.internal.Ref

/** Answers with [host]'s result for the item held in [holder] at [index]. */
class ProbeCondition(
  val host: BackClickListener,
  val holder: Ref.ObjectRef<ProbeItem>,
  val index: Int,
) : Condition {
  override fun matches(): Boolean {
    // Read on each call, so a replaced element is picked up.
    val item = holder.element
    return host.onBackPressed(item, index)
  }
}
