package app.constraints

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the first state that is not [constraintsMet], or [constraintsMet] when every
 * constraint is met.
 */
internal suspend fun FlowCollector<ConstraintsState>.constrainedCheck(constraints: Array<ConstraintsState>) {
    // This emits exactly one value, and an empty array counts as all constraints met.
    val firstUnmet = constraints.firstOrNull { it != constraintsMet }
    emit(firstUnmet ?: constraintsMet)
}
