package app.correction

/**
 * A category of apps with its own writing style: the style screens show [label], [hint] and a
 * [sample] drafted in each of [styles]; a dictation goes to the first category whose
 * [packageNames] hold the target app, else [OTHER].
 */
enum class AppListRequest(
    val label: String,
    val hint: String,
    val sample: String,
    val styles: List<WritingStyle>,
    val default: WritingStyle,
    val packageNames: List<String>,
) {
    EMAIL(
        "emails",
        "Gmail, Outlook, Yahoo Mail",
        "hi sarah. thanks for sending the draft. i will review it today. best regards john",
        listOf(WritingStyle.FORMAL, WritingStyle.CASUAL, WritingStyle.VERY_CASUAL),
        WritingStyle.FORMAL,
        listOf("com.google.android.gm", "com.microsoft.office.outlook", "com.yahoo.mobile.client.android.mail"),
    ),
    OTHER(
        "other apps",
        "Everything else",
        "remember to buy milk and eggs on the way home",
        listOf(WritingStyle.FORMAL, WritingStyle.CASUAL, WritingStyle.VERY_CASUAL),
        WritingStyle.CASUAL,
        emptyList(),
    ),
}
