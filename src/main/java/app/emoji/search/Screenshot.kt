/*
 * Holds a screenshot's URI, capture time and name, with a short toString.
 */
package app.emoji.search

import android.net.Uri

data class Screenshot(
    val uri: Uri,
    val takenAt: Long,
    val name: String,
) {
    override fun toString(): String = "Shot(uri=$uri, takenAt=$takenAt, name=$name)"
}
