package app.correction

/** On-device availability, locale and language pack state. */
data class PhoneStatus(
    val onDeviceAvailable: Boolean,
    val localeTag: String,
    val pack: PackState,
    val installedTags: List<String>,
) {
    /** Installed pack languages, or an empty string when there are none. */
    fun describeInstalled(): String = if (installedTags.isEmpty()) "" else " (installed: ${installedTags.joinToString(", ")})"

    companion object
}
