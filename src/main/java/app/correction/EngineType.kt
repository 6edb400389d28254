package app.correction

/** The on-device speech engine the user picked for offline dictation. */
enum class EngineType { PHONE, WHISPER, PHONON }

typealias VoiceEngine = EngineType
