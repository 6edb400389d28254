package h4

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

/**
 * Suspend block run against [store].
 *
 * Kind 0 reads the stored data and its version into the given refs. If the read fails with [b_2], it writes
 * the replacement data held in the new-data ref and stores the resulting version.
 *
 * Kind 1 applies the transform in the given context and writes the result when it differs from the current data.
 */
internal class z_2 private constructor(
    val kind: Int,
    val store: c0_2,
    val first: Any,
    val second: Any,
) {
    /**
     * Kind 1 keeps the context in first and the transform in second; invoke casts them back by kind.
     */
    constructor(store: c0_2, context: CoroutineContext, transform: suspend (Any?) -> Any?) : this(1, store, context, transform)

    /**
     * Kind 0 keeps the data ref in first and the version ref in second.
     */
    constructor(newData: Ref.ObjectRef<Any?>, store: c0_2, version: Ref.IntRef) : this(0, store, newData, version)

    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(): Any? = when (kind) {
        0 -> {
            val newData = first as Ref.ObjectRef<Any?>
            val version = second as Ref.IntRef
            try {
                newData.element = store.j()
                // The version is read only after the data read succeeds. After a b_2 failure it
                // comes from the write instead.
                version.element = store.g().a()
            } catch (e: b_2) {
                // The read failed, so the replacement data is written instead.
                version.element = store.k(newData.element, true)
            }
            Unit
        }
        else -> {
            val curData = c0_2.e(store, true)
            // The transform sees the current data and runs in the given context.
            val newData = withContext(first as CoroutineContext) { (second as suspend (Any?) -> Any?)(curData.b) }
            val value = curData.b
            // The stored hash code no longer matches: the current value was changed in place.
            if ((value?.hashCode() ?: 0) != curData.c) {
                throw IllegalStateException("Data in DataStore was mutated but DataStore is only compatible with Immutable types.")
            }
            // An equal result skips the write, but newData is returned either way.
            if (curData.b != newData) {
                store.k(newData, true)
            }
            newData
        }
    }
}
