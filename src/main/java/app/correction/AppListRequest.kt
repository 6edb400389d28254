package app.correction

/** A kind of app, found by package name, with the writing style it starts with. */
enum class AppListRequest(val packageNames: List<String>, val default: WritingStyle) {
    EMAIL(listOf("com.google.android.gm", "com.microsoft.office.outlook"), WritingStyle.FORMAL),
    OTHER(emptyList(), WritingStyle.CASUAL),
}
