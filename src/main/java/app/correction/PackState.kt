package app.correction

/** Where the phone's language pack for the dictation language stands. */
enum class PackState { INSTALLED, DOWNLOADABLE, PENDING, UNSUPPORTED, UNKNOWN }
