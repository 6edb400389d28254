package app.viewmodel.extras

/**
 * Map of extra values. Two instances are equal when their maps are equal.
 */
abstract class CreationExtras {
    /**
     * Keys and values may be null. Map equality ignores insertion order, so equal extras need not
     * list entries alike.
     */
    internal val extras: LinkedHashMap<Any?, Any?> = LinkedHashMap()

    override fun equals(other: Any?): Boolean = (other is CreationExtras) && extras == other.extras

    override fun hashCode(): Int = extras.hashCode()

    override fun toString(): String = "CreationExtras(extras=$extras)"
}
