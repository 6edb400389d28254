package app.correction

/** How formally the user writes in one kind of app. */
enum class WritingStyle { FORMAL, CASUAL, VERY_CASUAL }

typealias SettingCategory = WritingStyle
