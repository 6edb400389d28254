package h4

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

/**
 * Suspend block run against [l].
 *
 * Kind 0 reads the stored data and its version into the given refs. If the read fails with [b_2], it writes
 * the replacement data held in the new-data ref and stores the resulting version.
 *
 * Kind 1 applies the transform in the given context and writes the result when it differs from the current data.
 */
internal class z_2 private constructor(
    val j: Int,
    val l: c0_2,
    val n: Any,
    val o: Any,
) {
    /**
     * Kind 1 keeps the context in n and the transform in o; invoke casts them back by kind.
     */
    constructor(store: c0_2, context: CoroutineContext, transform: suspend (Any?) -> Any?) : this(1, store, context, transform)

    /**
     * Kind 0 keeps the data ref in n and the version ref in o.
     */
    constructor(newData: Ref.ObjectRef<Any?>, store: c0_2, version: Ref.IntRef) : this(0, store, newData, version)

    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(): Any? = when (j) {
        0 -> {
            val newData = n as Ref.ObjectRef<Any?>
            val version = o as Ref.IntRef
            try {
                newData.element = l.j()
                // The version is read only after the data read succeeds. After a b_2 failure it
                // comes from the write instead.
                version.element = l.g().a()
            } catch (e: b_2) {
                // The read failed, so the replacement data is written instead.
                version.element = l.k(newData.element, true)
            }
            Unit
        }
        else -> {
            val curData = c0_2.e(l, true)
            // The transform sees the current data and runs in the given context.
            val newData = withContext(n as CoroutineContext) { (o as suspend (Any?) -> Any?)(curData.b) }
            val value = curData.b
            // The stored hash code no longer matches: the current value was changed in place.
            if ((value?.hashCode() ?: 0) != curData.c) {
                throw IllegalStateException("Data in DataStore was mutated but DataStore is only compatible with Immutable types.".toString())
            }
            // An equal result skips the write, but newData is returned either way.
            if (curData.b != newData) {
                l.k(newData, true)
            }
            newData
        }
    }
}
