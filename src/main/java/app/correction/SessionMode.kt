package app.correction

/** Verbatim keeps the words as spoken; Smart formats them for the app being written in. */
enum class SessionMode { VERBATIM, SMART }
