/*
 * An abstract color space defined by an id, a color model and a name. The constructor rejects an
 * empty name or an out-of-range id. Equality and hashing use those three fields, and subclasses
 * supply component ranges, packing and conversion.
 */
package app.colorspace

abstract class ColorSpace(
    val spaceId: Int,
    val model: ColorModel,
    val name: String,
) {
    init {
        require(name.isNotEmpty()) {
            "The name of a color space cannot be null and " + "must contain at least 1 character"
        }
        // Ids from -1 through 63 pass; 64 or -2 throws IllegalArgumentException with this message.
        require(spaceId >= -1 && spaceId <= 63) { "The id must be between -1 and 63" }
    }

    open fun isLinear(): Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because runtime classes are compared, two different subclasses with equal id, name and
        // model are still unequal.
        if (other == null || javaClass != other.javaClass) return false
        other as ColorSpace
        return spaceId == other.spaceId && name == other.name && model == other.model
    }

    override fun hashCode(): Int {
        // This hashes the same three fields that equals compares, so equal spaces get equal hash
        // codes.
        var result = name.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + spaceId
        return result
    }

    final override fun toString(): String {
        return name + " (id=" + spaceId + ", model=" + model + ")"
    }

    abstract fun componentMin(component: Int): Float

    abstract fun componentMax(component: Int): Float

    abstract fun packComponents(v0: Float, v1: Float, v2: Float): Long

    abstract fun computeZ(v0: Float, v1: Float, v2: Float): Float

    abstract fun toColor(x: Float, y: Float, z: Float, alpha: Float, colorSpace: ColorSpace): Long
}
