package app.fluent.store

import k4.b_2
import kotlinx.coroutines.flow.FlowCollector

// both modes map the preferences the same way
class TransformingFlow(private val source: FlowCollector<Any?>, private val transform: CheckInScope, private val mode: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
            val map = value as b_2
            // Each value passes through CheckInScope.readState before reaching source; mode plays
            // no part.
            source.emit(CheckInScope.readState(transform, map))
        }
}
