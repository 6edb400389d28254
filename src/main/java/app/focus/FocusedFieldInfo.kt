package app.focus

/** The editable field that has input focus in another app, as the accessibility service sees it. */
data class FocusedFieldInfo(
    val packageName: String,
    val appLabel: String,
)
